/*
 * Circular doubly linked list built around a sentinel head whose object is null; an empty list has
 * the head linked to itself. Nodes carry their own links, so appending and removing take constant
 * time and a node sits in at most one list.
 */
package com.lornelor.util;

/**
 * 节点可直接链入和摘除的环形双向链表。表头是一个哨兵节点：
 * 遍历从first()开始，到isInvalidNode(node)为真时结束。
 */
public class LinkedList<T> {
    private final LinkedListNode<T> m_head;

    public LinkedList() {
        m_head = new LinkedListNode<T>(null, null, null);
        m_head.m_next = m_head;
        m_head.m_previous = m_head;
    }

    /**
     * 第一个节点；链表为空时返回表头（无效节点）
     * @return
     */
    public synchronized LinkedListNode<T> first() {
        return m_head.m_next;
    }

    /**
     * 是否为链表的结束标志（表头或null）
     * @param node
     * @return
     */
    public boolean isInvalidNode(LinkedListNode<T> node) {
        return node == null || node == m_head;
    }

    /**
     * 将节点本身链到表尾，节点原在其它位置时先摘除
     * @param node
     * @return 节点
     */
    public synchronized LinkedListNode<T> addLast(LinkedListNode<T> node) {
        // A non-null next link means the node is linked somewhere. unlink rewires only the node's
        // own neighbours, so it detaches the node from whichever list holds it before appending.
        if (node.m_next != null) {
            unlink(node);
        }
        node.m_previous = m_head.m_previous;
        node.m_next = m_head;
        m_head.m_previous.m_next = node;
        m_head.m_previous = node;
        return node;
    }

    /**
     * 从链表中摘除节点；不在链表中的节点不变
     * @param node
     */
    public synchronized void unlink(LinkedListNode<T> node) {
        if (node == null || node == m_head || node.m_next == null || node.m_previous == null) {
            return;
        }
        node.m_previous.m_next = node.m_next;
        node.m_next.m_previous = node.m_previous;
        // Clearing both links marks the node as unlinked, which addLast and a repeated unlink rely
        // on.
        node.m_previous = null;
        node.m_next = null;
    }
}
