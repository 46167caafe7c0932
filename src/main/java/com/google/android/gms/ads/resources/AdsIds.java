/*
 * Seven int constants in a nested class, assigned once when that class is initialized and never
 * changed.
 */
package com.google.android.gms.ads.resources;

public final class AdsIds
{
    
    public static final class Sizes
    {

        public static final int SIZE_1;
        public static final int SIZE_2;
        public static final int SIZE_3;
        public static final int SIZE_4;
        public static final int SIZE_5;
        public static final int SIZE_6;
        public static final int SIZE_7;

        // Generated resource ids
        static 
        {
            // Each blank final gets its value exactly once here, when Sizes is first loaded.
            SIZE_1 = 2131559497;
            SIZE_2 = 2131559498;
            SIZE_3 = 2131559499;
            SIZE_4 = 2131559500;
            SIZE_5 = 2131559501;
            SIZE_6 = 2131559502;
            SIZE_7 = 2131559503;
        }
    }


    /**
     * Instances hold no state; all data is static.
     */
    public AdsIds()
    {
    }
}
