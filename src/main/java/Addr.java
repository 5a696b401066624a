// An address book entry: a record "name<TAB>email" of the store "xaddr" and its record id.
final class Addr
{
    public String addr;
    public int id;

    /**
     * a is the email part of the xaddr record and i is that record's id.
     */
    public Addr(String n, String a, int i)
    {
        addr = a;
        id = i;
    }
}
