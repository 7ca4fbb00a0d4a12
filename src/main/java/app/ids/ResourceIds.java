package app.ids;

/** @noinspection ALL*/
public final class ResourceIds {

    private ResourceIds() {
        //static class no instantiation
    }

    public static final class LifecycleIds {

        /**
         * Holds an Android resource id, so the value must match the one the resource table assigns
         * to this name.
         */
        public static final int view_tree_lifecycle_owner = 2131428750;

        private LifecycleIds() {
            //no instantiation
        }
    }
}
