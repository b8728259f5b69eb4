/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.velralio.pfu.mobile.device;

class Reserved {
}
