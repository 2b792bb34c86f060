package com.misavio.laguBTSkorea.BTSkorea;

/** The attribute sets that the app's custom views read. */
public class Attrs {
    public static class Styleable {
        /** adjust (flags), heightRatio, parentId, widthRatio: the order the view reads them in. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
