/*
 * Declares an empty package-private class that holds no fields or methods.
 */
package com.welnomex.bcm.bootstrap.logging;

class ProxyLogger$1 {
}
