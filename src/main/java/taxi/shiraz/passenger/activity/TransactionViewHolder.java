/*
 * Holds the title, price and date text views of one transaction row, finds them once in the
 * constructor, and fills them from a Transaction in bind.
 */
package taxi.shiraz.passenger.activity;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.G;

class TransactionViewHolder extends RecyclerView.ViewHolder {
    TextView titleView;
    TextView priceView;
    TextView dateView;

    public TransactionViewHolder (View itemView) {
        super (itemView);
        titleView=((TextView) itemView.findViewById (R.id.txt_title));
        priceView=((TextView) itemView.findViewById (R.id.txt_price));
        dateView=((TextView) itemView.findViewById (R.id.txt_date));
    }

    public void bind (Transaction transaction, Context context) {
        titleView.setText (transaction.title);
        dateView.setText (transaction.dateText);
        // Zero and positive amounts show in green as the plain number; negative amounts show in
        // the accent color with the sign dropped and a minus placed after the number, so -5000 is
        // formatted from 5000 and followed by "-" and the currency word.
        if(transaction.amount>=0){
            priceView.setTextColor (ContextCompat.getColor (context, R.color.green_700));
            priceView.setText (G.formatNumber (String.valueOf (transaction.amount))+" تومان");
        }else {
            priceView.setTextColor (ContextCompat.getColor (context, cn.pedant.SweetAlert.R.color.rando_second));
            priceView.setText (G.formatNumber (String.valueOf (-transaction.amount))+"- تومان");
        }

    }
}
