package com.mivorio.dev608382.app846836;

/**
 * The attribute sets that the app's own views read (res/values/views.xml).
 */
final class ViewAttrs {
    static final class Styleable {
        /**
         * aspectFlags, heightRatio, parentId, widthRatio: indices 0 to 3, as AspectRatioImageView
         * reads them.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
