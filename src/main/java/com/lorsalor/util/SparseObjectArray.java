package com.lorsalor.util;

public class SparseObjectArray<E> implements Cloneable{
	/**
	 * Marks a removed slot. get treats it as absent, and compact drops it.
	 */
	private static final Object DELETED=new Object();
	private boolean mGarbage=false;
	private short[] mKeys;
	private Object[] mValues;
	private int mSize;
	@Override
	public Object clone(){
		return copy();
	}
	/**
	 * Creates a new SparseObjectArray containing no mappings.
	 */
	public SparseObjectArray(int initialCapacity){
		initialCapacity=capacityFor(initialCapacity);
		mKeys=new short[initialCapacity];
		mValues=new Object[initialCapacity];
		mSize=0;
	}
	static public int roundCapacity(int required){
		int capacity=required;
		for (int i=4;i < 32;i++){
			// Smallest 2^i - 12 that holds required; 20 stays 20, 21 becomes 52. Larger values are
			// returned unchanged.
			if (capacity<=(1<<i)-12){
				capacity=(1<<i)-12;
				break;
			}
		}
		return capacity;
	}
	static public int capacityFor(int need){
		/*
		 * The doubled size is rounded up to (2^n) - 12, then halved again.
		 */
		int min=need*2; // Storage requires two bytes per entry.
		// need 10 gives 20, then 10; need 11 gives 22, then 52, then 26.
		int round=roundCapacity(min);
		return round/2;
	}
	/**
	 * Creates a new SparseObjectArray containing no mappings, with room
	 * for 10 mappings.
	 */
	public SparseObjectArray(){
		this(10);
	}
	public SparseObjectArray<E> copy(){
		SparseObjectArray<E> clone=null;
		try{
			// Shallow copy: the arrays are duplicated, the stored values are shared.
			clone=(SparseObjectArray<E>)super.clone();
			clone.mKeys=mKeys.clone();
			clone.mValues=mValues.clone();
		} catch (CloneNotSupportedException cnse){
			/* ignore */
		}
		return clone;
	}
	/**
	 * Gets the Object mapped from the specified key, or <code>null</code>
	 * if no such mapping has been made.
	 */
	public E get(short key){
		return get(key, null);
	}
	/**
	 * Gets the Object mapped from the specified key, or the specified Object
	 * if no such mapping has been made.
	 */
	public E get(short key, E valueIfKeyNotFound){
		int i=binarySearch(mKeys, 0, mSize, key);
		// A negative index means the key is absent.
		if (i < 0 || mValues[i]==DELETED) return valueIfKeyNotFound;
		return (E)mValues[i];
	}
	private void compact(){
		int N=mSize;
		int o=0;
		short[] keys=mKeys;
		Object[] values=mValues;
		for (int i=0;i < N;i++){
			Object val=values[i];
			if (val!=DELETED){
				if (i!=o){
					keys[o]=keys[i];
					values[o]=val;
					// Clears the moved-from slot so it does not keep the old reference.
					values[i]=null;
				}
				o++;
			}
		}
		mGarbage=false;
		mSize=o;
	}
	/**
	 * Adds a mapping from the specified key to the specified Object,
	 * replacing the previous mapping from the specified key if there
	 * was one.
	 */
	public void put(short key, E value){
		int i=binarySearch(mKeys, 0, mSize, key);
		if (i >= 0){
			mValues[i]=value;
		} else{
			// ~ recovers the insertion point; -3 gives 2.
			i=~i;
			// A deleted slot at the insertion point is reused without shifting, and key order
			// still holds.
			if (i < mSize && mValues[i]==DELETED){
				mKeys[i]=key;
				mValues[i]=value;
				return;
			}
			// Compacts only when full, in preference to growing.
			if (mGarbage && mSize >= mKeys.length){
				compact();
				// Search again because indices may have changed.
				i=~binarySearch(mKeys, 0, mSize, key);
			}
			if (mSize >= mKeys.length){
				// Size 10 grows to capacityFor(11), which is 26.
				int n=capacityFor(mSize+1);
				short[] nkeys=new short[n];
				Object[] nvalues=new Object[n];
				System.arraycopy(mKeys, 0, nkeys, 0, mKeys.length);
				System.arraycopy(mValues, 0, nvalues, 0, mValues.length);
				mKeys=nkeys;
				mValues=nvalues;
			}
			if (mSize-i!=0){
				// Shifts the tail right one slot to open index i. arraycopy handles the
				// overlapping ranges.
				System.arraycopy(mKeys, i, mKeys, i+1, mSize-i);
				System.arraycopy(mValues, i, mValues, i+1, mSize-i);
			}
			mKeys[i]=key;
			mValues[i]=value;
			mSize++;
		}
	}
	/**
	 * Returns the number of key-value mappings that this SparseObjectArray
	 * currently stores.
	 */
	public int size(){
		if (mGarbage){
			compact();
		}
		return mSize;
	}
	/**
	 * Given an index in the range <code>0...size()-1</code>, returns
	 * the key from the <code>index</code>th key-value mapping that this
	 * SparseArray stores.
	 */
	public short keyAt(int index){
		// Returns the key at index, counted over live entries after compacting.
		if (mGarbage){
			compact();
		}
		return mKeys[index];
	}
	/**
	 * Returns the index of the specified key, or a negative number if the
	 * specified key is not mapped.
	 */
	public int indexOfKey(short key){
		if (mGarbage){
			compact();
		}
		return binarySearch(mKeys, 0, mSize, key);
	}
	static private int binarySearch(short[] keys, int i, int size, short key){
		// Initialize the search range
		int lo=i-1; // this element is < value, initially
		int hi=i+size; // this value is >= element, initially
		while (hi-lo > 1){ // Continue searching while [lo,hi] range
			// Check the midpoint between [lo, hi]
			int guess=(hi+lo)/2;
			if (keys[guess] < key){
				lo=guess; // array[guess] < value
			} else{
				hi=guess; // array[guess] >= value
			}
		}
		// For keys {2,5,9}: 5 gives 1, 4 gives ~1 (-2), and 10 gives ~3 (-4).
		if (hi==i+size){
			hi=~(i+size); // value > range
		} else if (keys[hi]!=key){
			hi=~hi; // not found; encode the insertion point.
		}
		return hi;
	}
}
