package androidx.fragment;

public final class R {

    public static final class animator {
    }

    public static final class id {
    }

    public static final class anim {
    }

    public static final class styleable {
        public static final int[] FragmentContainerView = {android.R.attr.name, android.R.attr.tag};
        public static final int[] Fragment = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};
    }
}
