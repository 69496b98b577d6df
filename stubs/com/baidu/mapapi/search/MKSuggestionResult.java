// Stand-in for the Baidu SDK's MKSuggestionResult: a suggestion search result (this stand-in runs no such search).
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
