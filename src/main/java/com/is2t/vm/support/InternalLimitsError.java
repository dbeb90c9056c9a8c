package com.is2t.vm.support;

/**
 * Thrown when the virtual machine reaches one of its internal limits, such as the number of alive
 * threads.
 */
public class InternalLimitsError extends Error {

  /**
   * Constructor.
   *
   * @param message message
   */
  public InternalLimitsError(final String message) {
    super(message);
  }
}
