/*
 * Empty public class with no fields or methods.
 */
package com.prilanor;

public class FullScreenAd {
}
