/*
 * Lists the states a GetRawData download moves through, from IDLE to a result.
 */
package com.draletix.draletix;

enum DownloadStatus {
    IDLE,PROCESSING,NOT_INITIALISED,FAILED_OR_EMPTY,OK
}
