package com.SolsaLix.goodapp;

/** The app's resource arrays, under the names its views read them by. */
final class AppResources {

    private AppResources() {
    }

    static final class Styleable {

        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
