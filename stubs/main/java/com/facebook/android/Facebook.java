package com.facebook.android;

/**
 * Stand-in for the social service's legacy client; only its type is used.
 */
public class Facebook {
}
