/*
 * Stand-in for the kernel server's KernelException (host API, no registry serves it):
 * the checked exception of the kernel's service calls.
 */
package com.welnomex.kernel.common;

public class KernelException extends Exception {
    public KernelException(String message, Throwable cause) {
        super(message, cause);
    }
}
