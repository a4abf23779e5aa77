// Stand-in for the Baidu map SDK (com.baidu.mapapi), not the real SDK: the search suggestion result type.
// The app only names it (listener parameter or an unused field); it has no members.
package com.baidu.mapapi;

public class MKSuggestionResult {
}
