/*
 * Wraps a BillingProcessor to sell one no-ads product and remember that it is owned. The
 * constructor starts billing at once. The handler's initialize, restore and purchase callbacks all
 * lead to savePurchase, which writes a flag to shared preferences and broadcasts an intent to this
 * package. showPurchaseDialog offers the purchase, but only after the initialize callback has set
 * billingReady.
 */
package com.ralleto.f;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.messagerecoveryapp.recover.deleted.messages.R;

public class PurchaseManager {

    private Context context;
    /**
     * String.valueOf on a resource id gives the id's decimal digits, not the key text; initBilling
     * reads the text with getString instead.
     */
    private static final String licenseKey = String.valueOf(R.string.license_key);
    /**
     * Set only in onBillingInitialized; until then the Purchase button shows a toast and does
     * nothing.
     */
    private boolean billingReady=false;

    /**
     * Passed as the third BillingProcessor constructor argument; it is always null.
     */
    private static final String developerPayload = null;

    public PurchaseManager(Context context){
        this.context = context;
        // Billing is created here, so every instance begins binding to the billing service as soon
        // as it is constructed.
        initBilling();
    }

    private void showToast(String txt){
        Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
    }

    private BillingProcessor billingHelper;

    public BillingProcessor getBillingHelper() {
        return billingHelper;
    }


    private void initBilling() {
        // This check only warns; the processor is still constructed below even when the service is
        // unavailable.
        if (!BillingProcessor.isIabServiceAvailable(context)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }

        billingHelper = new BillingProcessor(context,context.getString(R.string.license_key),developerPayload,new BillingProcessor.IBillingHandler() {
            @Override
            public void onBillingError(int response, Throwable e) {

            }
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {

                // Any other product id is ignored, so only the no-ads product sets the purchased
                // flag.
                if ("com.ralleto.recover.message.deleted.purchased.noads".equals(productId)) {
                    savePurchase();
                }

            }
            @Override
            public void onPurchaseHistoryRestored() {
                // Restoring history rescans every owned product, so a purchase made earlier is
                // recorded again without a new purchase.
                for(String ids: billingHelper.listOwnedProducts()){
                    if( ids.equals("com.ralleto.recover.message.deleted.purchased.noads") )
                    {
                        savePurchase();

                    }
                }
            }
            @Override
            public void onBillingInitialized() {
                // Set before the scan, so the dialog can start a purchase even if the scan below
                // broadcasts.
                billingReady = true;

                // Startup scan: an owner gets the flag rewritten and a fresh broadcast on each
                // launch, because savePurchase runs every time the product is found.
                for(String ids: billingHelper.listOwnedProducts()){
                    if( ids.equals("com.ralleto.recover.message.deleted.purchased.noads") )
                    {
                        savePurchase();

                    }
                }


            }
        });
    }

    private void savePurchase() {
        // Readers of the flag must use this same file name, key "Value" and string "Purchased";
        // repeated calls write the same value.
        SharedPreferences sharedPref = context.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE);
        final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putString("Value", "Purchased");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the flag is readable before the broadcast goes out.
        sharedPrefEditor.apply();

        broadcastPurchased();
    }

    private void broadcastPurchased() {
        Log.e("BC_","SENT");
        Intent intent = new Intent("com.ralleto.recover.message.deleted.purchasing_check");
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }


    public void showPurchaseDialog() {
        AlertDialog.Builder builder;
        // API 21 and up get the Material light alert theme; older versions use the default dialog
        // theme.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(Html.fromHtml("<font color='#46b838'>Purchase App</font>"))
                .setMessage("Ads will be removed by purchasing app.")
                .setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(!billingReady) {
                            showToast("Billing not initialized.");
                            return;
                        }
                        if(billingHelper.isOneTimePurchaseSupported()) {
                            // The cast requires the context to be an Activity; if one-time
                            // purchases are unsupported, the click does nothing.
                            billingHelper.purchase((Activity) context, "com.ralleto.recover.message.deleted.purchased.noads");
                        }
                    }
                })

                .setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        final AlertDialog alertDialog =  builder.create();
        alertDialog.show();

        // getButton returns the buttons only once the dialog is shown, so this recoloring has to
        // come after show().
        alertDialog.getButton(alertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        alertDialog.getButton(alertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));


    }



}
