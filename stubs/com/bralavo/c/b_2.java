// Stand-in for the bralavo ad SDK's load error, named by its obfuscated name com.bralavo.c.b_2.
package com.bralavo.c;

public class b_2 {

    private final String message;

    public b_2(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
