#!/bin/sh
# git merge driver for pending.txt (%O base, %A ours, %B theirs): a line stays if neither side took it off,
# or if a side put it back (a file taken back because it does not compile there).
LC_ALL=C sort -u "$1" -o "$1.o"; LC_ALL=C sort -u "$2" -o "$2.a"; LC_ALL=C sort -u "$3" -o "$3.b"
{
    LC_ALL=C comm -12 "$2.a" "$3.b" | LC_ALL=C comm -12 - "$1.o"
    LC_ALL=C comm -13 "$1.o" "$2.a"
    LC_ALL=C comm -13 "$1.o" "$3.b"
} | LC_ALL=C sort -u > "$2"
rm -f "$1.o" "$2.a" "$3.b"
