/*
 * Removes one order from the shared new-order list, silences its voice prompt and refreshes the
 * order dialog, closing the dialog once the list is empty.
 */
package cn.com.bravono.taxi.receiver;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.dialog.activity.Dialog;
import cn.com.bravono.taxi.util.BookVoiceEngin;

public class RemoveView implements Runnable {
    private BookBean book;

    public RemoveView(BookBean book) {
        this.book = book;
    }

    @Override
    public void run() {
        try {
            BookBean b;
            // Lookup and removal share one lock so another thread cannot shift the index between
            // them.
            synchronized (TaxiApp.newOrderList) {
                int index = TaxiApp.newOrderList.indexOf(book);
                // The order may already have been removed elsewhere
                b = index >= 0 ? TaxiApp.newOrderList.remove(index) : null;
            }
            if (b != null) {
                BookVoiceEngin.getInstance().removeVoice(book);
                // The counter drops only when this call really removed the order.
                Dialog.count--;
            }
            Dialog.adapter.notifyDataSetChanged();
            Dialog.context.setSelection();
            if (TaxiApp.newOrderList.size() <= 0) {
                Dialog.context.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
