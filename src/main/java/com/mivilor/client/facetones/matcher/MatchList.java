package com.mivilor.client.facetones.matcher;

/**
 * The type of Matcher.getMisses(); the matcher keeps no misses, so it holds nothing.
 */
public class MatchList {
}
