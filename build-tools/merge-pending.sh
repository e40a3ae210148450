#!/bin/sh
# git merge driver for pending.txt (%A ours, %B theirs): keeps the lines both sides still list.
LC_ALL=C sort -u "$1" -o "$1.sorted"; LC_ALL=C sort -u "$2" -o "$2.sorted"
LC_ALL=C comm -12 "$1.sorted" "$2.sorted" > "$1"
rm -f "$1.sorted" "$2.sorted"
