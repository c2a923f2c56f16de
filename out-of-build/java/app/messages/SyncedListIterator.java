/*
 * Wraps a list iterator tied to a k8.p_2 owner. Each method shown calls the inherited a() first
 * and then forwards to the wrapped iterator held in super.b.
 */
package app.messages;

import java.util.List;
import java.util.ListIterator;

public final class SyncedListIterator extends g implements ListIterator {
    public final k8.p_2 owner;

    public SyncedListIterator(k8.p_2 synchronizedListIterator) {
        super(synchronizedListIterator);
        this.owner = synchronizedListIterator;
    }

    @Override
    public final void add(Object obj) {
        k8.p_2 l = this.owner;
        // Emptiness is read before the add, so l.h() runs only for an add made while the owner
        // reported empty.
        boolean isEmpty = l.isEmpty();
        a();
        ((ListIterator) super.b).add(obj);
        ((m_2) l.A).getClass();
        if (isEmpty) {
            l.h();
        }
    }

    @Override
    public final boolean hasPrevious() {
        a();
        return ((ListIterator) super.b).hasPrevious();
    }

    @Override
    public final int nextIndex() {
        a();
        return ((ListIterator) super.b).nextIndex();
    }

    @Override
    public final Object previous() {
        a();
        return ((ListIterator) super.b).previous();
    }

    @Override
    public final int previousIndex() {
        a();
        return ((ListIterator) super.b).previousIndex();
    }

    @Override
    public final void set(Object obj) {
        a();
        ((ListIterator) super.b).set(obj);
    }

    public SyncedListIterator(k8.p_2 owner, int index) {
        // The cursor starts before element index, so 0 starts at the front. A value below 0 or
        // above the list size throws IndexOutOfBoundsException.
        super(owner, ((List) owner.c).listIterator(index));
        this.owner = owner;
    }
}
