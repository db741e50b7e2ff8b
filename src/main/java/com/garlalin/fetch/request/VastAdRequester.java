/*
 * Requester type for VAST that adds nothing to BaseTypeRequester's behaviour.
 */
package com.garlalin.fetch.request;

public class VastAdRequester extends BaseTypeRequester {
}
