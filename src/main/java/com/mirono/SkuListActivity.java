/*
 * Lists subscription products, starts Play purchases and reports each outcome to the server. The
 * billing service is bound in onCreate and unbound in onDestroy, so every purchase call falls
 * between the two. Each onStart runs loadList, which first reads the owned items in the background
 * and then fetches the product list, so the adapter knows what is owned before rows appear. A
 * purchase result, paid, cancelled or failed, is sent to the server through notifyServer, which
 * then quietly reloads the list.
 */
package com.mirono;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.Billing;
import com.android.vending.billing.Sku;
import com.mirono.adapter.SkuListAdapter;
import com.mirono.api.model.SkuModel;
import com.mirono.base.BaseActivity;
import com.mirono.exception.BillingException;
import com.mirono.helper.Task;
import com.mirono.task.AddBillingHistoryTask;
import com.mirono.task.GetSubscriptionsTask;
import com.hs.view.InfoDialog;

import java.util.ArrayList;

public class SkuListActivity extends BaseActivity{
	/**
	 * Request code that routes the purchase flow's result back into onActivityResult.
	 */
	public static final int REQUEST_CODE_PURCHASE=9001;
	
	private SkuListAdapter adapter;
	private Billing billing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sku_list);
		findViewById(R.id.btnTutorial).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		
		
		adapter=new SkuListAdapter(this){
			@Override
			public void onClickedBuy(SkuModel model) {
				SkuListActivity.this.buy(model.product_id);
			}
		};
		ListView lv=(ListView)findViewById(R.id.list_sku);
		lv.setAdapter(adapter);
		
		billing=new Billing(getActivityContext());
		billing.bind();
	}
	@Override
	protected void onStart() {
		super.onStart();
		loadList(true);
	}
	private void loadList(boolean anim){
		// A null title when anim is false suppresses the "Loading" heading, which notifyServer
		// uses for its silent refresh.
		final GetSubscriptionsTask task=new GetSubscriptionsTask(getActivityContext(),anim?"Loading":null,"Please wait...",false){
			@Override
			public void onSuccess(ArrayList<?> items) {
				SkuListActivity.this.adapter.clear();
				for(Object x:items){
					SkuListActivity.this.adapter.add((SkuModel) x);
				}
				SkuListActivity.this.adapter.notifyDataSetChanged();
			}
		};
		Task t=new Task(getActivityContext(),anim?"Loading":null,"Please wait...",false){
			@Override
			protected Object backgroundTask(Object... params) {
				try {
					// Runs off the main thread; any billing error is only logged, leaving the
					// owned items unset and the product list still loaded.
					ArrayList<String> ownedItems=billing.getOwnedItems();
					SkuListActivity.this.adapter.setOwnedItems(ownedItems);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return super.backgroundTask(params);
			}
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// The product task starts only after the owned-items step finishes, fixing the
				// order between the two.
				task.execute();
				addTask(task);
			}
		};
		t.execute();
		addTask(t);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		billing.unbind();
	}
	
	
	/**
	 * Static, so the last product sent to purchase is kept for the failure branch of
	 * onActivityResult.
	 */
	private static Sku purchasing;
	private void buy(String sku){
		purchasing = new Sku();
		purchasing.productId = sku;
		// The payload is the current time in milliseconds, a dash and the product id, e.g.
		// "<millis>-gold".
		purchasing.developerPayload=System.currentTimeMillis()+"-"+sku;
		try {
			billing.purchase(this, REQUEST_CODE_PURCHASE, purchasing);
		} catch (Exception e) {
			e.printStackTrace();
			InfoDialog d=new InfoDialog(getActivityContext(), "Error", e.getMessage(), "OK");
			d.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==REQUEST_CODE_PURCHASE){
			try {
				// A successful result yields the purchased Sku, which is marked paid before being
				// reported.
				Sku purchased=billing.onActivityResult(resultCode, data);
				purchased.paid=true;
				notifyServer(purchased);
			} catch (BillingException e) {
				e.printStackTrace();
				// On a billing error the reported record is the pending Sku from buy, with exactly
				// one of isCancelled or isFailed set.
				Sku failed=purchasing;
				failed.paid=false;
				if(e.isCancelled()){
					failed.isCancelled=true;
					failed.isFailed=false;
				}else{
					failed.isFailed=true;
					failed.isCancelled=false;
				}
				
				
				notifyServer(failed);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// Only non-purchase results reach the base class.
			super.onActivityResult(requestCode, resultCode, data);	
		}
	}
	
	private void notifyServer(Sku purchased){
		AddBillingHistoryTask task=new AddBillingHistoryTask(getActivityContext(), "Billing", 
				"Sending "+(purchased.paid?"paid":"unpaid")+" transaction details to server...", false){
			@Override
			public void onSuccess(String res) {
				InfoDialog d=new InfoDialog(mContext, "Billing", "Transaction details has been sent to server. This transaction was "+(purchased.paid?"paid":purchased.isCancelled?"cancelled":"failed")+".", "Close");
				d.show();
			}
		};
		task.execute(purchased);
		// Reloads without the loading heading so owned flags reflect the new purchase.
		loadList(false);
	}
	
	@Override
	public void onBackPressed() {}
}
