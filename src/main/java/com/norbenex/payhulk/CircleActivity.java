package com.norbenex.payhulk;

/**
 * OperatorActivity over the circle names passed in "circle_name".
 */
public class CircleActivity extends OperatorActivity {

    @Override
    protected String namesKey() {
        return "circle_name";
    }

    @Override
    protected String pickTitle() {
        return "Select Circle";
    }
}
