package cinnamon.shaded.datastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Enhanced Trie that specializes in handling keys with wildcards
 */
public class TrailingWildcardTree <T> {
  /**
   * data holds the value for a path ending exactly here. defaultValue covers every longer path
   * through this node.
   */
  Optional<T> data = Optional.empty();
  Optional<T> defaultValue = Optional.empty();
  HashMap<String, TrailingWildcardTree<T>> children = new HashMap<>();
  private static final String WILDCARD_SYMBOL = "*";

  /**
   * Constructs an empty TrailingWildcardTree
   */
  public TrailingWildcardTree(){
  }

  /**
   * Constructs a TrailingWildcardTree using the provided Map
   * @param table (Map from String to T)
   * @param tokenizer (Function mapping from String to Iterator[String])
   */
  public TrailingWildcardTree(Map<String, T> table, Function<String, Iterator<String>> tokenizer){
    // Each key is tokenized and inserted. A key whose last token contains "*" sets the default of
    // its parent node, not an exact value.
    for(String key: table.keySet()){
      insert(tokenizer.apply(key), Optional.of(table.get(key)));
    }
  }

  /**
   * Constructs a tree with the given data, default value and children; empty Optionals keep the defaults
   */
  public TrailingWildcardTree(Optional<T> data, Optional<T> defaultValue, HashMap<String, TrailingWildcardTree<T>> children){
    if(data.isPresent()) this.data = data;
    if(defaultValue.isPresent()) this.defaultValue = defaultValue;
    this.children = children;
  }


  /**
   * Inserts the given optional data at the specified position in the tree or replaces existing data if the position was previously populated
   */
  public TrailingWildcardTree<T> insert(Iterator<String> tokens, Optional<T> data){
    if(!tokens.hasNext()){
      this.data = data;
      return this;

    } else {
      String head = tokens.next();

      // Any token containing "*" counts as a wildcard, not just "*" itself. Its other characters
      // are dropped, so "ab*" acts like "*".
      if(head.contains(WILDCARD_SYMBOL)){
        if(tokens.hasNext()){
          throw new IllegalArgumentException("Wildcards only allowed as the last element. Elements remaining: " + tokens);
        }
        defaultValue = data;
        return this;
      }

      // Empty tokens are skipped
      if(head.isEmpty()) return insert(tokens, data);

      if (!children.containsKey(head)) {
        children.put(head, new TrailingWildcardTree<>());
      }
      children.get(head).insert(tokens, data);
      return this;
    }
  }

  /**
   * Inserts the given default values for a subtree at the provided position or replaces if previously populated
   */
  public TrailingWildcardTree<T> insert(Iterator<String> tokens, Optional<T> data, Optional<T> defaultData){
    if(!tokens.hasNext()) {
      this.data = data;
      this.defaultValue = defaultData;
      return  this;

    } else {
      String head = tokens.next();

      // Only an exact "*" is rejected here. A token such as "a*" becomes an ordinary child key.
      if(head.equals(WILDCARD_SYMBOL)){
        throw new IllegalArgumentException("Wildcards not allowed when inserting with default values!");
      }

      // Empty tokens are skipped
      if(head.isEmpty()) return insert(tokens, data, defaultData);

      if(!children.containsKey(head)) {
        children.put(head, new TrailingWildcardTree<T>());
      }
      return children.get(head).insert(tokens, data, defaultData);
    }
  }

  /**
   * Performs iterative recursive call on a fresh ArrayList
   */
  public Object[] findAllMatches(Iterator<String> tokens) {
    return findAllMatches(tokens, new ArrayList<>());
  }

  /**
   * Uses the given iterator recursively to find matches and return the array of those matches
   */
  public Object[] findAllMatches(Iterator<String> tokens, ArrayList<T> accumulator) {
    // Defaults are collected from the root down, and the exact value comes last. With "a.*"->1 and
    // "a.b"->2, looking up a,b gives [1,2].
    if(!tokens.hasNext()) {
      accumulator = appendValue(accumulator, this.data);
      return accumulator.toArray();

    } else {
      accumulator = appendValue(accumulator, this.defaultValue);
      String key = tokens.next();
      // Only one empty token is skipped per level. A trailing empty token is looked up as the key
      // "".
      if(key.isEmpty() && tokens.hasNext()) key = tokens.next();
      TrailingWildcardTree<T> child = children.get(key);
      if(child != null) return child.findAllMatches(tokens, accumulator);
      else return accumulator.toArray();   // If no child available for a given key return then return the current array
    }
  }

  /**
   * Adds the contents of the Optional if present to the given array list and returns the array list
   */
  private ArrayList<T> appendValue(ArrayList<T> a,Optional<T> value){
    if(value.isPresent()) a.add(value.get());
    return a;
  }

  /**
   * Performs iterative recursive call to find match closest to the end
   */
  public Optional<T> findMostPreciseMatch(Iterator<String> tokens) {
    return findMostPreciseMatch(tokens, Optional.empty());
  }

  /**
   * An exact value at the end of the path wins. Otherwise the deepest default passed on the way is
   * returned. Empty tokens are not skipped here, unlike findAllMatches.
   */
  public Optional<T> findMostPreciseMatch(Iterator<String> tokens, Optional<T> lastData){
    if(!tokens.hasNext()) {
      return data.isPresent() ? data: lastData;
    } else {
      Optional<T> d = defaultValue.isPresent() ? defaultValue: lastData;
      TrailingWildcardTree<T> child = children.get(tokens.next());
      if(child != null) return child.findMostPreciseMatch(tokens, d);
      else return d;   // If no child available for a given key return then return the last available data
    }
  }

  /**
   * This tree is changed: the child is removed from it. The result pairs a new tree holding only
   * that child with this tree. An unknown key leaves this tree unchanged and pairs it with an
   * empty tree.
   */
  public TrailingWildcardTreeTuple<T> removeSubTree(String key) {
    TrailingWildcardTree<T> subTree = children.get(key);
    if(subTree != null) {
      HashMap<String, TrailingWildcardTree<T>> tree = new HashMap<>();
      tree.put(key, subTree);
      children.remove(key);
      return new TrailingWildcardTreeTuple<>(new TrailingWildcardTree<>(Optional.empty(), Optional.empty(), tree), this);
    } else {
      return new TrailingWildcardTreeTuple<>(new TrailingWildcardTree<>(), this);
    }
  }

  /**
   * Creates nodes along the token path, then adds the children of otherTree's "." node there.
   * Same-named keys are replaced. The same subtree instances are put in, so later changes show in
   * both trees.
   */
  public TrailingWildcardTree<T> mergeRelativeWildcardTree(TrailingWildcardTree<T> otherTree, Iterator<String> tokens) {
    if(tokens.hasNext()) {
      String key = tokens.next();
      if(!children.containsKey(key)) children.put(key, new TrailingWildcardTree<>());
      children.get(key).mergeRelativeWildcardTree(otherTree, tokens);
    } else {
      TrailingWildcardTree<T> subTree = otherTree.children.get(".");
      if(subTree != null) {
        for(String key: subTree.children.keySet()) {
          children.put(key, subTree.children.get(key));
        }
      }
    }
    return this;
  }

  @Override
  public String toString(){
    return toString(this, "", new StringBuilder());
  }

  /**
   * Implements a recursive toString output format
   */
  private String toString(TrailingWildcardTree<T> currentNode, String tabLevel, StringBuilder s){
    if(currentNode == null)
      return s.toString();
    else {
      // HashMap order, so sibling order in the output is not fixed.
      for (String key : currentNode.children.keySet()) {
        TrailingWildcardTree<T> child = currentNode.children.get(key);
        if (child != null) {
          String newTabLevel = tabLevel + "  ";
          s.append("\n")
              .append(tabLevel).append("Key     : ").append(key).append("\n")
              .append(tabLevel).append("Data    : ").append(child.data).append("\n")
              .append(tabLevel).append("Default : ").append(child.defaultValue);
          toString(child, newTabLevel, s);
        } else
          return s.toString();
      }
      return s.toString();
    }
  }

  /**
   * Only children are checked. A node with data or a default but no children counts as empty.
   */
  public boolean isEmpty(){
    return this.children.isEmpty();
  }

  public boolean nonEmpty(){
    return !isEmpty();
  }
}
