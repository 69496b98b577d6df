// Stand-in for the Baidu SDK's MKAddrInfo: an address search result (this stand-in runs no such search).
package com.baidu.mapapi.search;

public class MKAddrInfo {
}
