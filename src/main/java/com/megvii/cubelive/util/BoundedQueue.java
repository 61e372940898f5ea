/*
 * A first-in-first-out list that keeps only the newest items: add drops the oldest from the head
 * once size reaches capacity, then appends at the tail.
 */
package com.megvii.cubelive.util;

import java.util.LinkedList;

public class BoundedQueue<E>
{
    private int capacity;


    /**
     * Can be replaced or set to null through setItems; add recreates it when null, but the other
     * accessors do not.
     */
    private LinkedList<E> items = new LinkedList<E>();

    public BoundedQueue(int capacity)
    {
        this.capacity = capacity;
    }

    private void ensureItems()
    {
        if(items == null)
        {
            items = new LinkedList<E>();
        }
    }


    public void setItems(LinkedList<E> items)
    {
        this.items = items;
    }

    /**
     * getLastItem and getFirstItem throw NoSuchElementException on an empty queue.
     */
    public E getLastItem()
    {
        return items.getLast();
    }

    /**
     * @return the capacity
     */
    public int getCapacity()
    {
        return capacity;
    }

    /**
     * Returns the live list, so changes made through it bypass the capacity check.
     */
    public LinkedList<E> getItems()
    {
        return items;
    }


    public int size()
    {
        return items.size();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++)
        {
            sb.append( items.get(i) ).append(" ");
        }
        return sb.toString();
    }

    public void add(E e)
    {
        ensureItems();

        // Removes one item per add. Example: with capacity 3, adding a, b, c, d leaves b c d. With
        // capacity 0, poll on the empty list removes nothing and the queue still holds one item.
        // Lowering the capacity later never trims the list below its current size.
        if(items.size() >= capacity)
        {
            items.poll();
        }

        items.offer(e);

    }

    /**
     * @param capacity the capacity to set
     */
    public void setCapacity(int capacity)
    {
        this.capacity = capacity;
    }

    public E get(int index){
    return items.get(index);
    }

    public E getFirstItem(){
        return items.getFirst();
    }
}
