/*
 * Empty package-private class with no members; nothing in it runs.
 */
package com.teldanix.tipcom.gcm;

class GcmPlaceholder {
}
