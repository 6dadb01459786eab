/*
 * Support chat screen: loads the passenger's message history once, sends new messages and offers a
 * button that dials a support number. onStart fetches messages in the background behind a
 * cancellable progress dialog and builds a MessageAdapter from the JSON reply. onClick_sendMessage
 * posts the typed text and, on success, appends a local Message to that adapter or creates one.
 * The messageAdapter field is the shared state: while it is null, onStart fetches history and the
 * send path creates a new adapter. Messages from support and from the client get different row
 * layouts, chosen by view type.
 */
package taxi.shiraz.passenger.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import ir.randoapp.passenger.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;
import taxi.shiraz.shared_module.exceptions.UnExpectedApiResponse;

public class ActivitySupport extends BaseActivity
{

	EditText messageInput;
	RecyclerView messageList;
	FloatingActionButton sendButton;
	View callButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);

		// back button
		View backButton = findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		messageInput = (EditText) findViewById(R.id.edt_message);
		messageList = (RecyclerView) findViewById(R.id.rv_messages);
		sendButton = (FloatingActionButton) findViewById(R.id.btn_send);
		callButton = findViewById(R.id.btn_call);

		LinearLayoutManager manager = new LinearLayoutManager(this);
		// Stacking from the end keeps the newest messages, at the bottom, in view when the list
		// fills.
		manager.setStackFromEnd(true);
		messageList.setLayoutManager(manager);

		// Starts disabled; the watcher enables it for any non-empty text, including text made only
		// of spaces, and disables it again when the field empties.
		sendButton.setEnabled(false);
		messageInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				if (editable.length() > 0)
					sendButton.setEnabled(true);
				else sendButton.setEnabled(false);

			}
		});

		callButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onClick_callSupport(view);
			}
		});

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Fetches only while no adapter exists, so returning after a successful load or a send
		// does not reload history.
		if (messageAdapter == null)
		{
			new BackgroundTask<Void, Void, Response>()
			{

				SweetAlertDialog loadingDialog;

				@Override
				protected void onPreExecute2()
				{
					super.onPreExecute2();

					loadingDialog = new SweetAlertDialog(ActivitySupport.this, SweetAlertDialog.PROGRESS_TYPE);
					loadingDialog.setTitleText("شکیبا باشید")
							.setContentText("در حال دریافت پیام ها...")
							.setCancelText("لغو")
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
							{
								@Override
								public void onClick(SweetAlertDialog sDialog)
								{
									// Cancelling closes the whole screen; the background task
									// itself is not cancelled here.
									loadingDialog.dismiss();
									finish();
								}
							})
							.show();
				}

				@Override
				protected Response doInBackground2(Void... voids)
				{
					return PassengerApi.getMessages(TblPassenger.current());
				}

				@Override
				protected void onPostExecute2(Response response)
				{
					try
					{
						// Dismissed first so the dialog closes even if the response check or
						// parsing throws into the catch.
						loadingDialog.dismiss();
						super.onPostExecute2(response);
						if (response.isOk())
						{
							// The JSON constructor catches malformed data itself and falls back to
							// an empty list.
							messageAdapter = new MessageAdapter(response.getJson());
							messageList.setAdapter(messageAdapter);
						}
						else
						{
							SweetAlertDialog errorDialog = new SweetAlertDialog(ActivitySupport.this, SweetAlertDialog.PROGRESS_TYPE);
							errorDialog.setTitleText("عملیات ناموفق")
									.setContentText("انجام عملیات با خطا مواجه شد. لطفا اینترنت خود را بررسی کنید و مجددا تلاش نمایید.")
									.setCancelText("باشه")
									.show();
						}
					}
					catch (Exception ex)
					{
						CrashReporter.getInstance().onError(ex);
					}
				}
			}.setPostErrorHandler(CrashReporter.getInstance()).execute();
		}
	}

	public void onClick_sendMessage(View view)
	{
		// Captured before the task starts so the sent text and the locally appended text are the
		// same even if the field changes meanwhile.
		final String text = messageInput.getText().toString();
		new BackgroundTask<Void, Void, Response>()
		{
			// Built together with the task object on the calling thread, then configured and shown
			// in onPreExecute2.
			SweetAlertDialog loadingDialog = new SweetAlertDialog(ActivitySupport.this, SweetAlertDialog.PROGRESS_TYPE);

			@Override
			protected void onPreExecute2()
			{
				super.onPreExecute2();
				loadingDialog.setTitleText("شکیبا باشید")
						.setContentText("در حال ارسال پیام...")
						.setCancelText("لغو")
						.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
						{
							@Override
							public void onClick(SweetAlertDialog sDialog)
							{
								loadingDialog.dismiss();
								finish();
							}
						})
						.show();
			}

			@Override
			protected void onPostExecute2(Response response)
			{
				super.onPostExecute2(response);

				try
				{
					loadingDialog.dismiss();
					if (response.isOk())
					{
						// Cleared only on success, so after a failed send the text stays in the
						// field for another try.
						messageInput.setText("");
						// Local echo: the message gets the device time and is marked as from the
						// client instead of being reloaded from the server.
						Message msg = new Message(text, System.currentTimeMillis(), false);
						// No adapter yet, because history never loaded, so a one-item list starts
						// the conversation.
						if (messageAdapter == null)
						{
							List<Message> messages = new ArrayList<Message>(1);
							messages.add(msg);
							messageAdapter = new MessageAdapter(messages);
							messageList.setAdapter(messageAdapter);
						}
						else
						{
							messageAdapter.messages.add(msg);
							messageAdapter.notifyDataSetChanged();
							// Scrolls to the last index, for example position 4 when there are 5
							// messages, so the sent message is visible.
							messageList.scrollToPosition(messageAdapter.messages.size() - 1);
						}

					}
					else
					{
						SweetAlertDialog errorDialog = new SweetAlertDialog(ActivitySupport.this, SweetAlertDialog.PROGRESS_TYPE);
						errorDialog.setTitleText("عملیات ناموفق")
								.setContentText("انجام عملیات با خطا مواجه شد. لطفا اینترنت خود را بررسی کنید و مجددا تلاش نمایید.")
								.setCancelText("باشه")
								.show();
					}
				}
				catch (Exception ex)
				{
					CrashReporter.getInstance().onError(ex);
				}
			}

			@Override
			protected Response doInBackground2(Void... voids)
			{
				return PassengerApi.sendMessage(TblPassenger.current(), text);
			}
		}.setPostErrorHandler(CrashReporter.getInstance()).execute();

	}

	public void onClick_callSupport(View view)
	{
		String phoneNum = "+98 00 5550 0100";
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNum));
		startActivity(intent);
	}

	MessageAdapter messageAdapter;

	/**
	 * One chat row: text, a timestamp from System.currentTimeMillis for local sends or from the
	 * reply's time field for loaded ones, and which side sent it.
	 */
	class Message
	{
		String text;
		long timestamp;
		boolean isFromSupport;

		public Message(String text, long timestamp, boolean isFromSupport)
		{
			this.text = text;
			this.timestamp = timestamp;
			this.isFromSupport = isFromSupport;
		}
	}

	class MessageViewHolder extends RecyclerView.ViewHolder
	{
		TextView messageText;

		public MessageViewHolder(View itemView)
		{
			super(itemView);
			messageText = (TextView) itemView.findViewById(R.id.txt_message);
		}
	}

	class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder>
	{
		/**
		 * View type codes returned by getItemViewType and read back in createMessageViewHolder to
		 * pick the row layout.
		 */
		final int TYPE_CLIENT = 0;
		final int TYPE_SUPPORT = 1;

		List<Message> messages;

		public MessageAdapter(List<Message> messages)
		{
			this.messages = messages;
		}

		/**
		 * Expects data.messages to be an array of objects with text, time and isSupport; any
		 * missing or mistyped field stops parsing.
		 */
		public MessageAdapter(JSONObject json)
		{
			try
			{
				JSONArray messages = json.getJSONObject("data").getJSONArray("messages");
				this.messages = new ArrayList<Message>();
				for (int i = 0; i < messages.length(); i++)
				{
					JSONObject message = messages.getJSONObject(i);
					String text = message.getString("text");
					long timestamp = message.getLong("time");
					boolean isFromSupport = message.getBoolean("isSupport");
					this.messages.add(new Message(text, timestamp, isFromSupport));
				}
			}
			catch (JSONException e)
			{
				// On a parse failure the whole list is reset to empty, dropping any messages
				// parsed before the bad one.
				new UnExpectedApiResponse().setExtraInfo("invalid message format. json:" + json);
				this.messages = new ArrayList<Message>();
			}

		}

		@Override
		public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return createMessageViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(MessageViewHolder holder, int position)
		{
			bindMessageViewHolder(holder, position);
		}

		/**
		 * Support messages use one layout and every other type uses the client layout, so an
		 * unknown view type renders as a client message.
		 */
		public MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType)
		{
			View itemView;
			if (viewType == TYPE_SUPPORT)
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_rando, parent, false);
			else
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_client, parent, false);
			return new MessageViewHolder(itemView);
		}

		public void bindMessageViewHolder(MessageViewHolder holder, int position)
		{
			// Only the text is bound; the timestamp is stored but not shown in the row.
			Message message = messages.get(position);
			holder.messageText.setText(message.text);
		}

		@Override
		public int getItemCount()
		{
			return messages.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			Message message = messages.get(position);
			return (message.isFromSupport) ? TYPE_SUPPORT : TYPE_CLIENT;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
