/*
 * Node for LinkedList, whose methods read and set these link fields directly; null previous and
 * next links mean the node is in no list.
 */
package com.lornelor.util;

import java.io.Serializable;

/**
 * 双向链表的节点，节点可以是其承载对象本身（子类把m_object设为this）
 */
public class LinkedListNode<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    protected T m_object;
    protected LinkedListNode<T> m_previous;
    protected LinkedListNode<T> m_next;

    public LinkedListNode(T object, LinkedListNode<T> previous, LinkedListNode<T> next) {
        m_object = object;
        m_previous = previous;
        m_next = next;
    }

    public T getObject() {
        return m_object;
    }

    public LinkedListNode<T> next() {
        return m_next;
    }
}
