package androidx.camera.viewfinder.view;

public final class R {

    private R() {}

    public static final class attr {
        public static int implementationMode = 0x7f03028b;
        public static int scaleType = 0x7f030431;

        private attr() {}
    }

    public static final class id {
        public static int compatible = 0x7f09010f;
        public static int fillCenter = 0x7f0901a5;
        public static int fillEnd = 0x7f0901a6;
        public static int fillStart = 0x7f0901a7;
        public static int fitCenter = 0x7f0901ab;
        public static int fitEnd = 0x7f0901ac;
        public static int fitStart = 0x7f0901ad;
        public static int performance = 0x7f0902e6;

        private id() {}
    }

    public static final class styleable {
        public static int[] Viewfinder = { 0x7f03028b, 0x7f030431 };
        public static int Viewfinder_implementationMode = 0x00000000;
        public static int Viewfinder_scaleType = 0x00000001;

        private styleable() {}
    }
}
