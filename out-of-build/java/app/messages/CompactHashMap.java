/*
 * Hash map that keeps its entries in dense parallel arrays, with a small hash table of entry
 * numbers and per-entry link words that chain each bucket. The first put allocates everything from
 * the expected size stored in metadata. Later puts append at index count, link the new entry at
 * the end of its chain, resize the table when entry numbers would overflow the mask, and grow the
 * arrays by about half. A chain of nine or more entries makes put move everything into a
 * LinkedHashMap, after which every operation forwards to it. Removal fills the hole with the last
 * entry, so indices stay dense.
 */
package app.messages;

import app.collections.ValuesView;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CompactHashMap extends AbstractMap implements Serializable {

  // Holds the expected size until the arrays are allocated; afterwards the low five bits hold
  // the hash table's bit count and the higher bits count modifications.
  public transient int metadata;
  /**
   * Number of live entries, which occupy indices 0 to count - 1 of the three arrays. The table and
   * the links store index + 1 as the entry number, so zero can mean empty.
   */
  public transient int count;

  // Either the hash table (byte[], short[] or int[]) or a delegate Map once chains grow too long.
  public transient Object table;

  /**
   * For entry i, the bits above the mask hold the same bits of its hash, and the bits within the
   * mask hold the next entry number in its chain, where zero ends the chain. With mask 15, hash
   * 0x53 and next entry 7 give 0x50 | 7 = 0x57.
   */
  public transient int[] links;

  public transient Object[] keyArray;

  public transient Object[] valueArray;

  public transient MapView keySetView;
  public transient ValuesView valuesView;
  public transient MapView entrySetView;
  /**
   * Sentinel that removeFromTable returns for a missing key, so a stored null value can still be
   * told apart from absence.
   */
  public static final Object NOT_FOUND = new Object();

  /**
   * Stores an expected size of 12 in metadata; nothing is allocated until the first put.
   */
  public CompactHashMap() {
    metadata =
        Math.min(Math.max(12, 1), 0x3fffffff);
  }

  /**
   * Throws NullPointerException when the arrays are absent, which is the case before the first put
   * and after the switch to a delegate map.
   */
  public final int[] getLinks() {
    int[] links = this.links;
    Objects.requireNonNull(links);
    return (int[]) links;
  }

  public final Object[] getKeys() {
    Object[] keys = this.keyArray;
    Objects.requireNonNull(keys);
    return (Object[]) keys;
  }

  public final Object[] getValues() {
    Object[] values = this.valueArray;
    Objects.requireNonNull(values);
    return (Object[]) values;
  }

  @Override
  public final void clear() {
    // An unallocated map has nothing to clear, and its metadata still holds the expected size, so
    // it must not be bumped.
    if (this.isUninitialized()) {
      return;
    }
    this.metadata += 32;
    Map map = this.delegateMap();
    if (map != null) {
      // Dropping the table returns the map to the unallocated state. The old size, at least 3,
      // becomes the expected size, and the next put rebuilds the arrays from it.
      this.metadata =
          Math.min(Math.max(this.size(), 3), 0x3fffffff);
      map.clear();
      this.table = null;
      this.count = 0;
      return;
    }
    // The arrays and the table are kept for reuse. Only the used slots are cleared, and the whole
    // table is zeroed so that every bucket reads as empty.
    Arrays.fill(this.getKeys(), 0, this.count, null);
    Arrays.fill(this.getValues(), 0, this.count, null);
    Object table = this.table;
    Objects.requireNonNull(table);
    if (table instanceof byte[]) {
      Arrays.fill((byte[]) table, (byte) 0);
    } else if (table instanceof short[]) {
      Arrays.fill((short[]) table, (short) 0);
    } else {
      Arrays.fill((int[]) table, 0);
    }
    Arrays.fill(this.getLinks(), 0, this.count, 0);
    this.count = 0;
  }

  @Override
  public final boolean containsKey(Object key) {
    Map map = this.delegateMap();
    return map != null ? map.containsKey(key) : this.indexOf(key) != -1;
  }

  @Override
  public final boolean containsValue(Object key) {
    Map map = this.delegateMap();
    if (map != null) {
      return map.containsValue(key);
    }
    // Values are not indexed, so this scans the live slots from index 0 to count - 1.
    int i = 0;
    while (i < this.count) {
      if (Equality.equal(key, this.getValues()[i])) {
        return true;
      }
      ++i;
    }
    return false;
  }

  @Override
  public final Set entrySet() {
    // Created once with argument 0 (keySet uses 1 and values uses 2), then cached and reused.
    MapView view = this.entrySetView;
    if (view == null) {
      view = new MapView(this, 0);
      this.entrySetView = view;
    }
    return view;
  }

  @Override
  public final Object get(Object key) {
    Map map = this.delegateMap();
    if (map != null) {
      return map.get(key);
    }
    int i = this.indexOf(key);
    if (i != -1) return this.getValues()[i];
    return null;
  }

  public final boolean isUninitialized() {
    boolean uninitialized = this.table == null;
    return uninitialized;
  }

  /**
   * Valid only after allocation. For example, low bits of 4 give (1 << 4) - 1 = 15, the mask of a
   * 16-bucket table.
   */
  public final int mask() {
    return (1 << (this.metadata & 0x1F)) - 1;
  }

  @Override
  public final boolean isEmpty() {
    return this.size() == 0;
  }

  @Override
  public final Set keySet() {
    MapView view = this.keySetView;
    if (view == null) {
      view = new MapView(this, 1);
      this.keySetView = view;
    }
    return view;
  }

  @Override
  public final Object put(Object key, Object value) {
    if (this.isUninitialized()) {
      Preconditions.checkState("Arrays already allocated", this.isUninitialized());
      // With the default of 12, minimumSize is 13 and highestOneBit gives 8. Since 13 > 8 the size
      // doubles to 16, so capacity is 16, the low metadata bits become 4, and the arrays get 12
      // slots.
      int expectedSize = this.metadata;
      int minimumSize = Math.max(expectedSize + 1, 2);
      int tableSize = Integer.highestOneBit(minimumSize);
      if (minimumSize > (int)((double)tableSize * 1.0)) {
        int doubled = tableSize << 1;
        tableSize = doubled > 0 ? doubled : 1073741824;
      }
      int capacity = Math.max(4, tableSize);
      this.table = HashTables.create(capacity);
      this.metadata = 32 - Integer.numberOfLeadingZeros(capacity - 1) & 0x1F | this.metadata & ~0x1F;
      this.links = new int[expectedSize];
      this.keyArray = new Object[expectedSize];
      this.valueArray = new Object[expectedSize];
    }
    Map delegate = this.delegateMap();
    if (delegate != null) {
      return delegate.put(key, value);
    }
    int[] links = this.getLinks();
    Object[] keys = this.getKeys();
    Object[] values = this.getValues();
    // The new entry goes at index count and is referred to by entry number count + 1.
    int index = this.count;
    int newCount = index + 1;
    int hash = Hashing.hash(key);
    int mask = this.mask();
    int bucket = hash & mask;
    Object table = this.table;
    Objects.requireNonNull(table);
    int next = HashTables.get(bucket, table);
    // An empty bucket takes the new entry number directly if it fits within the mask. Otherwise
    // the table grows: fourfold for masks below 32 and twofold above, so mask 15 becomes 63, and
    // 63 becomes 127.
    if (next == 0) {
      if (newCount <= mask) {
        Object currentTable = this.table;
        Objects.requireNonNull(currentTable);
        HashTables.set(bucket, newCount, currentTable);
      } else {
        mask = this.resizeTable(mask, (mask + 1) * (mask < 32 ? 4 : 2), hash, index);
      }
    } else {
      int prefixMask = ~mask;
      int hashPrefix = hash & prefixMask;
      int chainLength = 0;
      int entry;
      int entryPrefix;
      // The stored hash bits are compared first, which skips most equality calls. A match only
      // replaces the value and returns the old one; count and the modification count are left
      // unchanged.
      do {
        entry = next - 1;
        int link = links[entry];
        entryPrefix = link & prefixMask;
        if (entryPrefix == hashPrefix && Equality.equal(key, keys[entry])) {
          Object oldValue = values[entry];
          values[entry] = value;
          return oldValue;
        }
        next = link & mask;
        ++chainLength;
      } while (next != 0);
      // Too many collisions: switch to a LinkedHashMap delegate.
      if (chainLength >= 9) {
        // The switch happens when nine or more entries are already in this chain. Entries are
        // copied in index order, so insertion order survives, and the arrays are dropped so that
        // delegateMap() is non-null from then on.
        int capacity = this.mask() + 1;
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity, 1.0f);
        boolean empty = this.isEmpty();
        if (!empty) {
          int i = 0;
          do {
            Object existingKey = this.getKeys()[i];
            Object existingValue = this.getValues()[i];
            linkedHashMap.put(existingKey, existingValue);
          } while (++i < this.count);
        }
        this.table = linkedHashMap;
        this.links = null;
        this.keyArray = null;
        this.valueArray = null;
        this.metadata += 32;
        Object previous = linkedHashMap.put(key, value);
        return previous;
      }
      // Entry numbers must fit in the mask bits of a link word. If they would not, the resize
      // links the new entry; otherwise the chain's last entry points to it and keeps its own hash
      // bits.
      if (newCount > mask) {
        mask = this.resizeTable(mask, (mask + 1) * (mask < 32 ? 4 : 2), hash, index);
      } else {
        links[entry] = mask & newCount | entryPrefix;
      }
    }
    // Arrays grow by half and are then forced odd: 12 becomes (12 + 6) | 1 = 19, then (19 + 9) | 1
    // = 29, capped at 0x3fffffff.
    int length = this.getLinks().length;
    if (newCount > length) {
      int newLength = Math.min(0x3fffffff, length + Math.max(1, length >>> 1) | 1);
      if (newLength != length) {
        this.links = Arrays.copyOf(this.getLinks(), newLength);
        this.keyArray = Arrays.copyOf(this.getKeys(), newLength);
        this.valueArray = Arrays.copyOf(this.getValues(), newLength);
      }
    }
    // The new entry ends its chain, so its link holds only its hash bits above the mask.
    this.getLinks()[index] = ~mask & hash;
    this.getKeys()[index] = key;
    this.getValues()[index] = value;
    this.count = newCount;
    // Modifications add 32, which leaves the low five bits that hold the table size untouched.
    this.metadata += 32;
    return null;
  }

  /**
   * Builds a table of newCapacity buckets and seeds it with the entry being inserted. It then
   * walks every old chain and pushes each entry onto the head of its new bucket, so chain order
   * may reverse. Returns the new mask for the caller's remaining steps.
   */
  public final int resizeTable(int oldMask, int newCapacity, int targetHash, int targetEntryIndex) {
    int newMask = newCapacity - 1;
    Object newTable = HashTables.create(newCapacity);
    if (targetEntryIndex != 0) {
      HashTables.set(targetHash & newMask, targetEntryIndex + 1, newTable);
    }
    Object oldTable = this.table;
    Objects.requireNonNull(oldTable);
    int[] links = this.getLinks();
    int bucket = 0;
    while (bucket <= oldMask) {
      int entryNumber;
      int next = HashTables.get(bucket, oldTable);
      while ((entryNumber = next) != 0) {
        int entry = entryNumber - 1;
        int link = links[entry];
        // The link never stored the hash bits under the old mask, but the bucket index equals
        // them, so prefix | bucket restores every bit the new mask needs.
        int hash = (link & ~oldMask) | bucket;
        int newBucket = hash & newMask;
        int newNext = HashTables.get(newBucket, newTable);
        HashTables.set(newBucket, entryNumber, newTable);
        links[entry] = (~newMask & hash) | (newNext & newMask);
        // Uses the saved link, because links[entry] was just overwritten with the new chain
        // pointer.
        next = link & oldMask;
      }
      ++bucket;
    }
    this.table = newTable;
    // The low five bits become the bit count of the new mask; for example, 63 gives 6.
    this.metadata = 32 - Integer.numberOfLeadingZeros(newMask) & 0x1F | this.metadata & ~0x1F;
    return newMask;
  }

  public final Object removeFromTable(Object key) {
    if (this.isUninitialized()) {
      return NOT_FOUND;
    }
    int mask = this.mask();
    Object table = this.table;
    Objects.requireNonNull(table);
    int[] links = this.getLinks();
    Object[] keys = this.getKeys();
    // index is the position of the key's entry in the arrays, or -1 if none matches.
    int index = HashTables.find(key, null, mask, table, links, keys, null);
    if (index == -1) {
      return NOT_FOUND;
    }
    Object[] values = this.getValues();
    Object result = values[index];
    // removeEntry reads size() as a count that still includes the removed entry, so count must be
    // decremented only afterwards.
    this.removeEntry(index, mask);
    --this.count;
    this.metadata += 32;
    return result;
  }

  public final Map delegateMap() {
    Object table = this.table;
    return table instanceof Map ? (Map)table : null;
  }

  @Override
  public final Object remove(Object key) {
    Map map = this.delegateMap();
    if (map != null) {
      return map.remove(key);
    }
    Object removed = this.removeFromTable(key);
    if (removed == NOT_FOUND) {
      removed = null;
    }
    return removed;
  }

  @Override
  public final int size() {
    Map map = this.delegateMap();
    return map != null ? map.size() : this.count;
  }

  // Moves the last entry into the freed slot and relinks its chain.
  public final void removeEntry(int index, int mask) {
    // Moves the last entry into the freed index and relinks whatever pointed at it.
    Object table = this.table;
    Objects.requireNonNull(table);
    int[] links = this.getLinks();
    Object[] keys = this.getKeys();
    Object[] values = this.getValues();
    int size = this.size();
    int lastIndex = size - 1;
    if (index < lastIndex) {
      int entryNumber = index + 1;
      Object movedKey = keys[lastIndex];
      keys[index] = movedKey;
      Object movedValue = values[lastIndex];
      values[index] = movedValue;
      keys[lastIndex] = null;
      values[lastIndex] = null;
      links[index] = links[lastIndex];
      links[lastIndex] = 0;
      int hash = Hashing.hash(movedKey);
      int bucket = hash & mask;
      int next = HashTables.get(bucket, table);
      // Whatever pointed at entry number size (the last entry) must now point at index + 1: either
      // the bucket head or the link of the chain member before it. Removing index 2 of 5 entries
      // moves index 4 to 2, so the reference to 5 becomes 3.
      if (next == size) {
        HashTables.set(bucket, entryNumber, table);
      } else {
        int entry;
        int link;
        while (true) {
          int following;
          entry = next - 1;
          link = links[entry];
          if ((following = link & mask) == size) break;
          next = following;
        }
        links[entry] = ((~mask & link) | entryNumber & mask);
      }
    } else {
      // Removing the last entry needs no relinking; its slots are simply cleared.
      keys[index] = null;
      values[index] = null;
      links[index] = 0;
    }
  }

  /**
   * Returns the index of the entry whose key equals key, or -1 if the map is unallocated or the
   * chain has no equal key. It ignores a delegate map, so callers check delegateMap() first.
   */
  public final int indexOf(Object key) {
    if (this.isUninitialized()) {
      return -1;
    }
    int hash = Hashing.hash(key);
    int mask = this.mask();
    Object table = this.table;
    Objects.requireNonNull(table);
    int next = HashTables.get(hash & mask, table);
    if (next != 0) {
      int prefixMask = ~mask;
      int hashPrefix = hash & prefixMask;
      do {
        int entry = next - 1;
        int link = this.getLinks()[entry];
        if ((link & prefixMask) == hashPrefix && Equality.equal(key, this.getKeys()[entry])) {
          return entry;
        }
        next = link & mask;
      } while (next != 0);
      return -1;
    }
    return -1;
  }

  @Override
  public final Collection values() {
    ValuesView view = this.valuesView;
    if (view == null) {
      view = new ValuesView(this, 2);
      this.valuesView = view;
    }
    return view;
  }
}
