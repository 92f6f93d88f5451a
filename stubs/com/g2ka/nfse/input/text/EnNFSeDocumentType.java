// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.nfse.input.text;

public enum EnNFSeDocumentType {
    ALL
}
