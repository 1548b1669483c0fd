/* Stand-in for the Facebook Android SDK 3 (sign-in service). Not the real SDK. */
package com.facebook;

public enum HttpMethod { GET, POST, DELETE }
