// Stand-in for the Play expansion downloader's DownloadProgressInfo (not served as a jar),
// outside code: nothing reads its fields here.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
}
