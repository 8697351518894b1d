package com.selranex.socketjw;

public final class HelperBase {

    /**
     * Final class with a protected constructor: only code in this package can create instances.
     */
    protected HelperBase(){
        //Do not want to allow inheritance.
    }

}
