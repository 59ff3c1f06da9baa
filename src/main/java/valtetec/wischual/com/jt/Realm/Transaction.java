/*
 * Records one placed order as Realm fields: the money totals, currency symbol, status flag and
 * dates, and text notes, plus links to the shipping address, shipping option and line items. Each
 * accessor only reads or writes its field, so the totals stay exactly as set and are never
 * recomputed from the items.
 */
package valtetec.wischual.com.jt.Realm;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

/**
 * Realm model for an order placed by the user. It is created locally and has no primary key.
 */
public class Transaction extends RealmObject
{
    private long id;
    /**
     * Independent of dispatchedDate; nothing here stops a cancelled order from also carrying a
     * dispatch date.
     */
    private boolean cancelled;
    private Date createdDate;
    /**
     * Nullable with no default, so an order stored before this is set reads back null.
     */
    private Date dispatchedDate;
    private String processorReference;
    /**
     * The four totals are independent doubles, and transactionTotal is not derived from the
     * others. For example, items 20.00, shipping 5.00 and tax 2.50 give 27.50 only if that sum is
     * stored there.
     */
    private double itemsTotal;
    private double shippingTotal;
    private double taxTotal;
    private double transactionTotal;
    /**
     * A text symbol kept beside the totals, which themselves carry no currency.
     */
    private String currencySymbol;
    private String summary;
    private String notes;

    private Address shippingAddress;
    /**
     * A live link, not a copy. If that ShippingOption row changes later, the order shows the new
     * values, and if the row is deleted the link reads null.
     */
    private ShippingOption shippingOption;
    /**
     * Each TransactionItem also has its own transaction link. The two sides are set separately,
     * and Realm does not keep them in step.
     */
    private RealmList<TransactionItem> items;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getDispatchedDate() {
        return dispatchedDate;
    }

    public void setDispatchedDate(Date dispatchedDate) {
        this.dispatchedDate = dispatchedDate;
    }

    public String getProcessorReference() {
        return processorReference;
    }

    public void setProcessorReference(String processorReference) {
        this.processorReference = processorReference;
    }

    public double getItemsTotal() {
        return itemsTotal;
    }

    public void setItemsTotal(double itemsTotal) {
        this.itemsTotal = itemsTotal;
    }

    public double getShippingTotal() {
        return shippingTotal;
    }

    public void setShippingTotal(double shippingTotal) {
        this.shippingTotal = shippingTotal;
    }

    public double getTaxTotal() {
        return taxTotal;
    }

    public void setTaxTotal(double taxTotal) {
        this.taxTotal = taxTotal;
    }

    public double getTransactionTotal() {
        return transactionTotal;
    }

    public void setTransactionTotal(double transactionTotal) {
        this.transactionTotal = transactionTotal;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public ShippingOption getShippingOption() {
        return shippingOption;
    }

    public void setShippingOption(ShippingOption shippingOption) {
        this.shippingOption = shippingOption;
    }

    public RealmList<TransactionItem> getItems() {
        return items;
    }

    public void setItems(RealmList<TransactionItem> items) {
        this.items = items;
    }
}
