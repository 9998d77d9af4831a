package cinnamon.shaded.datastructure;

/**
 * The result of TrailingWildcardTree.removeSubTree: the removed subtree and the tree that remains.
 */
public final class TrailingWildcardTreeTuple<T> {
  public final TrailingWildcardTree<T> removed;
  public final TrailingWildcardTree<T> remaining;

  public TrailingWildcardTreeTuple(TrailingWildcardTree<T> removed, TrailingWildcardTree<T> remaining) {
    this.removed = removed;
    this.remaining = remaining;
  }
}
