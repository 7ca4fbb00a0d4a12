package app.markers;

/** @noinspection ALL*/
public final class ViewIds {

    private ViewIds() {
        //static class no instantiation
    }

    public static final class ViewModelIds {

        /**
         * Holds an Android resource id; the value must match the resource table entry for this
         * name.
         */
        public static final int view_tree_view_model_store_owner = 2131428753;

        private ViewModelIds() {
            //no instantiation
        }
    }
}
