// Stand-in for the Baidu SDK's MKBusLineResult: a bus line search result (this stand-in runs no such search).
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
