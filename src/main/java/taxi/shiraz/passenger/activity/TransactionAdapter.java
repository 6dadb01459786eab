/*
 * Adapts a Transaction array to a RecyclerView: each row inflates item_transaction into a
 * TransactionViewHolder, and binding hands that holder the transaction at the row's position, plus
 * the stored context it uses for colors.
 */
package taxi.shiraz.passenger.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.randoapp.passenger.R;

class TransactionAdapter extends RecyclerView.Adapter<TransactionViewHolder> {

    /**
     * The array is held as given; the row count is its length and positions index straight into
     * it, so it must not be null.
     */
    Transaction[]      transactions;
    Context context;

    public TransactionAdapter (Transaction[] transactions, Context context) {
        this.transactions = transactions;
        this.context = context;
    }

    @Override
    public TransactionViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        return createHolder (parent, viewType);
    }

    public TransactionViewHolder createHolder (ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the layout's parameters apply.
        View                  view        = LayoutInflater.from (parent.getContext ( )).inflate (R.layout.item_transaction, parent, false);
        TransactionViewHolder viewHolder = new TransactionViewHolder (view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder (TransactionViewHolder holder, int position) {
        bindHolder (holder, position);
    }

    public void bindHolder (TransactionViewHolder holder, int position) {
        holder.bind (transactions[position],context);
    }

    @Override
    public int getItemCount () {
        return transactions.length;
    }
}
