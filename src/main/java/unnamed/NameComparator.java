package unnamed;

class NameComparator extends SortableVector {
    private final ContactStore sortKey;

    NameComparator(ContactStore store) {
        sortKey = store;
    }

    /**
     * Orders case-insensitively by alternate when set, otherwise primary. The chosen name must not
     * be null.
     */
    public int compare(Object object1, Object object2) {
        ItemDescriptor d1 = (ItemDescriptor)object1;
        ItemDescriptor d2 = (ItemDescriptor)object2;

        String name1 = d1.alternate != null ? d1.alternate : d1.primary;
        String name2 = d2.alternate != null ? d2.alternate : d2.primary;

        return name1.toLowerCase().compareTo(name2.toLowerCase());
    }
}
