package com.ralnotor.troposphere;

/**
 * Build-time values. The store key parts are placeholders: this build carries no working key.
 */
public class Defines {
    public static final byte[] DEV_TEST = {0, 0};
    public static final byte[] RANDOM_SUB = {0, 0};
}
