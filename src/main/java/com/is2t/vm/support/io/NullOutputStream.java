package com.is2t.vm.support.io;

import java.io.OutputStream;

/**
 * An output stream that discards what is written to it, for platforms with no output stream.
 */
public class NullOutputStream extends OutputStream {

  /**
   * Discards the byte.
   *
   * @param b byte
   */
  public void write(final int b) {
    // Nothing is kept.
  }
}
