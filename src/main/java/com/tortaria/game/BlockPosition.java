/*
 * Pairs a block index with a tone flag; INVALID uses index -1.
 */
package com.tortaria.game;

public class BlockPosition {
  public static final BlockPosition INVALID = new BlockPosition(-1, false);

  int index;
  boolean isTone;

  public BlockPosition(int index, boolean isTone) {
    this.index = index;
    this.isTone = isTone;
  }
}
