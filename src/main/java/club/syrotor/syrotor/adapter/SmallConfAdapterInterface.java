/*
 * Callback contract that receives the QR code of a tapped conference row.
 */
package club.syrotor.syrotor.adapter;

public interface SmallConfAdapterInterface {
    interface OnClickListener {
        void onClick(String qr);
    }
    void clicked(String qrCode);
}
