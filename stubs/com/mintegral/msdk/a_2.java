// Stand-in for the Mintegral SDK class that the app names by its obfuscated name
// com.mintegral.msdk.a_2 (a switch the app turns off before init; its meaning is not known).
package com.mintegral.msdk;

public final class a_2 {
    public static boolean i;

    private a_2() {
    }
}
