/*
 * Declares an empty public class with no fields or methods.
 */
package com.megvii.cubelive.activity;

public class Placeholder {
}
