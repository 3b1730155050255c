package unnamed;

class NameComparator extends SortableVector {
    private final ContactStore store;

    NameComparator(ContactStore store) {
        this.store = store;
    }

    /**
     * Orders case-insensitively by familyName when set, otherwise primary. The chosen name must not
     * be null.
     */
    public int compare(Object object1, Object object2) {
        ItemDescriptor d1 = (ItemDescriptor)object1;
        ItemDescriptor d2 = (ItemDescriptor)object2;

        String name1 = d1.familyName != null ? d1.familyName : d1.primary;
        String name2 = d2.familyName != null ? d2.familyName : d2.primary;

        return name1.toLowerCase().compareTo(name2.toLowerCase());
    }
}
