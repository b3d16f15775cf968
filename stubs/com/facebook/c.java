// Stand-in for the Facebook SDK type that the app names by its obfuscated name com.facebook.c
// (a callback; likely FacebookCallback). Its one user makes an empty one and never calls it, so it
// has no members.
package com.facebook;

public interface c<RESULT> {
}
