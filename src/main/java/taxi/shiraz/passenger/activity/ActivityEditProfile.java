/*
 * Lets the signed-in passenger view and edit their profile and avatar. onCreate fills the form
 * from the locally cached TblPassenger record. fetchProfile then pulls the server copy in a
 * BackgroundTask, saves it locally and refreshes the fields. Tapping the avatar runs an image
 * pick, an optional storage permission request, a square crop and an upload; both the upload and
 * downloadAvatar announce the new local file through an AvatarPicture event on G.eventBus, which
 * onEvent turns into loadAvatar. The String fields are shared: the fetch writes them, readInputs
 * overwrites them from the form, and hasChanges and saveProfile read them, so readInputs must run
 * before either.
 */
package taxi.shiraz.passenger.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;

import ir.randoapp.passenger.R;
import ir.smartlab.persiandatepicker.PersianDatePickerDialog;
import ir.smartlab.persiandatepicker.util.PersianCalendar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import jp.wasabeef.blurry.Blurry;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.CrashReporter;
import taxi.shiraz.passenger.Validators;
import taxi.shiraz.passenger.analytics.Analytics;
import taxi.shiraz.passenger.api.PassengerApi;
import taxi.shiraz.passenger.avatar.AvatarPicture;
import taxi.shiraz.passenger.dialogs.GenderSelectDialog;
import taxi.shiraz.passenger.fragment.VerificationFragment;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.util.FileUtils;
import taxi.shiraz.passenger.util.RandomCode;
import taxi.shiraz.shared_module.BackgroundTask;
import taxi.shiraz.shared_module.api.Response;
import taxi.shiraz.shared_module.customview.CircularImageView;

public class ActivityEditProfile extends BaseActivity {

	/**
	 * Fetches the avatar file on a background thread into the path given by the current
	 * passenger's record, using the stored token and avatar URL. It is static and takes a context
	 * so it can run without this screen; the timestamped tag names the request.
	 */
	public static void downloadAvatar(final Context ctx) {
		final String tag = "downloadavatar_" + System.currentTimeMillis();
		new BackgroundTask<Void, Void, Response>() {

			@Override
			protected Response doInBackground2(Void... voids) {
				return PassengerApi.downloadFile(TblPassenger.current().getToken(), TblPassenger.current().getAvatarUrl(), new File(TblPassenger.current().getAvatarPath(ctx)), tag);
			}

			@Override
			protected void onPostExecute2(Response response) {
				super.onPostExecute2(response);

				if(response.isOk()) {
					G.logDebug("AVATAR DOWNLOADED");

					// On success, listeners such as onEvent reload the image from the saved file;
					// the null check skips the post when no bus exists.
					if(G.eventBus != null)
						G.eventBus.post(new AvatarPicture(AvatarPicture.AvatarType.AvatarImage, Uri.parse("file://" + TblPassenger.current().getAvatarPath(ctx))));
				} else {
					G.logDebug("FAILED TO DOWNLOAD AVATAR");

					if(response.getStatus() == Response.StatusCode.BadRequest) {
					}
				}
			}
		}.setPostErrorHandler(CrashReporter.getInstance()).execute();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);

		input_name = (EditText) findViewById(R.id.input_name);
		input_phone = (EditText) findViewById(R.id.input_phone);
		input_email = (EditText) findViewById(R.id.input_email);
		input_date = (TextView) findViewById(R.id.input_birth_date);
		input_gender = (TextView) findViewById(R.id.input_gender);
		backdrop = (ImageView) findViewById(R.id.main_backdrop);
		avatar = (CircularImageView) findViewById(R.id.main_img);

		// LOAD CACHED INFO IF EXISTS
		fullname = TblPassenger.current().getFullName();
		phone = TblPassenger.current().getMobile();
		gender = TblPassenger.gender2string(TblPassenger.current().getGender());
		email = TblPassenger.current().getEmail();
		input_name.setText(fullname);
		input_phone.setText(phone);
		input_email.setText(email);
		// Birth date is shown only when cached; it is kept with Latin digits and converted to
		// Persian digits for display, the reverse of readInputs.
		if(TblPassenger.current().getBirthDate() != null) {
			birthdate = TblPassenger.current().getBirthDate();
			input_date.setText(G.toPersianDigits(birthdate));
		}
		input_gender.setText(gender);

		// set onclick event for buttons
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveProfile();
			}
		});

		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CropImage.startPickImageActivity(ActivityEditProfile.this);
			}
		});

		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		// Runs after the cached values are shown, so they stay on screen until the server copy
		// replaces them.
		fetchProfile();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Shows any avatar already on disk each time the screen becomes visible; autoDownload is
		// false, so a missing file is not fetched here.
		String avatarPath = TblPassenger.current().getAvatarPath(this);
		if(avatarPath != null)
			loadAvatar(Uri.parse("file://" + avatarPath), false);
	}

	/**
	 * Kept so the fetch task's callbacks can dismiss the progress dialog and show a retry dialog.
	 */
	SweetAlertDialog loadingDialog;
	SweetAlertDialog fetchErrorDialog;
	BackgroundTask<Void, Void, Response> fetchTask;
	/**
	 * Working copies of the profile; fullname is set only from the cache and the form, never by
	 * the fetch.
	 */
	String fullname;
	String phone;
	String email;
	String birthdate;
	String gender;
	String avatarUrl;
	EditText input_name, input_phone, input_email;
	TextView input_date, input_gender;
	ImageView backdrop;
	CircularImageView avatar;

	/**
	 * Shows a non-cancelable progress dialog whose cancel button leaves through onBackPressed,
	 * then loads the profile; on failure it offers a retry, which calls fetchProfile again and
	 * builds a fresh dialog and task.
	 */
	void fetchProfile() {
		loadingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		loadingDialog
				.setTitleText("دریافت اطلاعات")
				.setContentText("در حال دریافت اطلاعات حساب کاربری شما...")
				.setCancelText("لغو عملیات")
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						onBackPressed();
					}
				});
		loadingDialog.setCancelable(false);
		loadingDialog.show();

		fetchTask = new BackgroundTask<Void, Void, Response>() {
			@Override
			protected Response doInBackground2(Void... params) {
				// Runs off the UI thread; response values are copied into the activity fields and
				// the local record here, and the views are touched only in onPostExecute2.
				Response response = PassengerApi.getProfile(TblPassenger.current().getToken(), TblPassenger.current().getServerId());
				if (response.isOk()) {
					TblPassenger tblPassenger = TblPassenger.current();
					avatarUrl = response.getString("avatarUrl");
					// The server sends the literal text "null" for an absent value, so it is
					// mapped to a real null.
					avatarUrl = avatarUrl.equals("null") ? null : avatarUrl;
					phone = response.getString("mobile");
					email = response.getString("email");
					// Same mapping for email; phone gets no such check.
					email = email.equals("null") ? null : email;

					try {
						// birthDate is in seconds since the epoch; multiplying by 1000 gives the
						// milliseconds PersianCalendar takes, e.g. 86400 becomes 86400000, one day
						// after the epoch. A value of 0 or less leaves birthdate at its cached
						// value, and any exception clears it.
						long date = response.getLong("birthDate");
						if(date > 0) {
							PersianCalendar tempDate = new PersianCalendar(date * 1000);
							birthdate = tempDate.getPersianShortDate();
						}
					} catch (Exception e) {
						birthdate = null;
					}
					// The numeric sex code becomes the enum for the record and its display text
					// for the form.
					int genderInt = response.getInt("sex");
					gender = TblPassenger.gender2string(TblPassenger.int2gender(genderInt));
					// Saves the server values into the local record, so a later hasChanges
					// compares against them.
					tblPassenger
							.setAvatarUrl(avatarUrl)
							.setMobile(phone)
							.setEmail(email)
							.setBirthDate(birthdate)
							.setGender(TblPassenger.int2gender(genderInt))
							.save();
				}
				return response;
			}

			@Override
			protected void onPostExecute2(Response response) {
				super.onPostExecute2(response);
				final Context context = ActivityEditProfile.this;

				loadingDialog.dismiss();
				if (response.isOk()) {
					input_phone.setText(phone);
					// A null email or birth date shows as empty text instead of null.
					input_email.setText(email == null ? "" : email);
					input_date.setText(birthdate == null ? "" : G.toPersianDigits(birthdate));
					input_gender.setText(gender);

					// The file is fetched only when the server reports an avatar; its success
					// event then redraws the image.
					if(avatarUrl != null) {
						downloadAvatar(context);
					}
				} else {
					fetchErrorDialog = new SweetAlertDialog(ActivityEditProfile.this, SweetAlertDialog.ERROR_TYPE);
					fetchErrorDialog
							.setTitleText("عملیات ناموفق")
							.setContentText("دریافت اطلاعات کاربری شما با خطا مواجه شد")
							.setCancelText("لغو عملیات")
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									onBackPressed();
								}
							})
							.setConfirmText("تلاش مجدد")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									fetchProfile();
								}
							});
					fetchErrorDialog.setCancelable(false);
					fetchErrorDialog.show();
				}


			}
		}.setPostErrorHandler(CrashReporter.getInstance());
		fetchTask.execute();
	}

	Uri avatarUri;
	/**
	 * Uploads the cropped file behind a progress dialog whose cancel aborts the request by its tag
	 * and resets both images. On success it updates the record, copies the file to the avatar path
	 * and posts an AvatarPicture event; on failure it offers a retry with the same file.
	 */
	void uploadAvatar(final File picture) {
		final String tag = "uploadavatar_" + System.currentTimeMillis();
		final SweetAlertDialog dialog = new SweetAlertDialog(ActivityEditProfile.this, SweetAlertDialog.PROGRESS_TYPE)
				.setTitleText("شکیبایی کنید")
				.setContentText("در حال آپلود عکس...")
				.setCancelText("لغو آپلود")
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						PassengerApi.cancelRequests(tag);
						avatar.setImageResource(R.drawable.profile_placeholder);
						backdrop.setImageBitmap(null);
					}
				});
		dialog.setCancelable(false);
		dialog.show();

		new BackgroundTask<Void, Void, Response>() {
			@Override
			protected Response doInBackground2(Void... params) {
				Response response = PassengerApi.uploadAvatar(TblPassenger.current().getToken(), TblPassenger.current().getServerId(), picture, tag);
				if(response.isOk()) {
					// The stored avatar URL becomes a random five-character code instead of a
					// server value; the avatar path is looked up only after this save.
					String avatarUrl = RandomCode.randomAlphanumeric(5);
					TblPassenger.current()
							.setAvatarUrl(avatarUrl)
							.save();

					String newPath = TblPassenger.current().getAvatarPath(ActivityEditProfile.this);
					// Creates any missing parent folders, so on the first upload the copy has a
					// directory to write into.
					new File(newPath).getParentFile().mkdirs();
					FileUtils.copyFile(picture, new File(newPath));
				}
				return response;
			}

			@Override
			protected void onPostExecute2(Response response) {
				super.onPostExecute2(response);
				dialog.dismiss();

				if(response.isOk()) {
					if(G.eventBus != null)
						G.eventBus.post(new AvatarPicture(AvatarPicture.AvatarType.AvatarImage, Uri.parse("file://" + TblPassenger.current().getAvatarPath(ActivityEditProfile.this))));
				} else {
					new SweetAlertDialog(ActivityEditProfile.this, SweetAlertDialog.ERROR_TYPE)
							.setTitleText("عملیات ناموفق")
							.setContentText("متاسفانه آپلود عکس شما با خطا مواجه شد.")
							.setCancelText("لغو آپلود")
							.setConfirmText("تلاش مجدد")
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									avatar.setImageBitmap(null);
									backdrop.setImageBitmap(null);
								}
							})
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									uploadAvatar(picture);
								}
							}).show();
				}

			}
		}.setPostErrorHandler(CrashReporter.getInstance()).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Two request codes arrive here: the image chooser result and the crop result started by
		// startCrop.
		switch (requestCode) {
			case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					Uri imageUri = CropImage.getPickImageResultUri(this, data);
					// From API 23, reading some picked URIs needs a runtime permission; the URI is
					// parked in avatarUri and the crop resumes in onRequestPermissionsResult under
					// the same request code 201.
					if (Build.VERSION.SDK_INT >= 23) {
						if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
							avatarUri = imageUri;
							requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
						} else {
							startCrop(imageUri);
						}
					} else {
						startCrop(imageUri);
					}

				}
				break;
			case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
				// Read before checking resultCode because both the success and the error branch
				// use it.
				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				if (resultCode == RESULT_OK) {
					Uri resultUri = result.getUri();
					try (InputStream in = getContentResolver().openInputStream(resultUri)) {
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						// The cropped output is taken as a file path from the result URI and
						// uploaded directly; the decoded bitmap is only for display.
						File file = new File(resultUri.getPath());

						avatar.setImageBitmap(bitmap);

						// The backdrop shows a blurred, tinted copy of the avatar; loadAvatar uses
						// the same tint.
						Blurry.with(this).color(Color.argb(32, 51, 61, 71)).from(bitmap).into(backdrop);

						uploadAvatar(file);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// crop error result code
				if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
					Crashlytics.logException(result.getError());
					new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
							.setTitleText("عملیات ناموفق")
							.setContentText("متاسفانه در حین انجام عملیات با خطا مواجه شدیم. مجددا تلاش کنید.")
							.show();
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 201:
				// Crops only if the picked URI was saved and the one requested permission was
				// granted; a denial or an empty grant array does nothing.
				if(avatarUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startCrop(avatarUri);
				}
				break;
		}
	}

	/**
	 * Opens CropImageActivity with request code 203, which onActivityResult handles.
	 */
	private void startCrop(Uri source) {
		// Forces a square crop of at least 200 by 200 pixels, resizes the result to exactly 200 by
		// 200 and allows rotation; validate runs before the options go into the intent.
		CropImageOptions options = new CropImageOptions();
		options.minCropResultWidth = 200;
		options.minCropResultHeight = 200;
		options.outputRequestWidth = 200;
		options.outputRequestHeight = 200;
		options.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_EXACT;
		options.allowRotation = true;
		options.aspectRatioX = 1;
		options.aspectRatioY = 1;
		options.fixAspectRatio = true;
		options.validate();

		Intent intent = new Intent();
		intent.setClass(this, CropImageActivity.class);
		intent.putExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE, source);
		intent.putExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS, options);
		startActivityForResult(intent, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Opens the gender picker preselected from the shown text; the choice only updates the field
	 * and is stored later by saveProfile.
	 */
	public void showGenderDialog(View v) {
		GenderSelectDialog.newInstance(TblPassenger.string2gender(input_gender.getText().toString()), new GenderSelectDialog.OnGenderSelectedListener() {
			@Override
			public void onGenderSelected(TblPassenger.GenderType selected) {
				String genderName = TblPassenger.gender2string(selected);
				input_gender.setText(genderName);
			}
		}).show(getSupportFragmentManager(), "DialogSelectGender");
	}

	public void showDatePicker(View v) {
		// Allowed birth years run from 1300 to the current Persian year minus 16. The picker
		// starts at the stored birthdate or, if parsing it fails (including when none is set), at
		// the first day of that latest allowed year.
		int maxYear = new PersianCalendar().getPersianYear() - 16;
		PersianCalendar c = new PersianCalendar();

		try {
			c.parse(birthdate);
		} catch (Exception e) {
			c.parse(maxYear + "/01/01");
		}

		PersianDatePickerDialog.newInstance(new PersianDatePickerDialog.OnDateSelectedListener() {
			@Override
			public void onDateSelected(String s, PersianCalendar date) {
				// The picked date goes into the field with Persian digits; readInputs converts it
				// back to Latin digits.
				input_date.setText(G.toPersianDigits(s));
			}
		}, c, 1300, maxYear).show(getSupportFragmentManager(), "DatePicker");
	}

	/**
	 * Treats null and empty as the same value: (null, "") gives false, ("", "x") gives true, ("a",
	 * null) gives true and ("a", "a") gives false.
	 */
	private boolean isChanged(String old, String newValue) {
		if (old == null || old.isEmpty()) {
			if (newValue == null || newValue.isEmpty()) {
				return false;
			} else {
				return true;
			}
		} else {
			if (old.equals(newValue))
				return false;
			else
				return true;
		}
	}

	/**
	 * Compares the working fields, which readInputs filled from the form, with the saved record;
	 * gender is compared as an enum after mapping the text back.
	 */
	private boolean hasChanges() {
		TblPassenger prev = TblPassenger.current();

		if (isChanged(fullname, prev.getFullName())
				|| isChanged(phone, prev.getMobile())
				|| isChanged(email, prev.getEmail())
				|| isChanged(birthdate, prev.getBirthDate())
				|| prev.getGender() != TblPassenger.string2gender(gender))
			return true;
		else
			return false;
	}

	/**
	 * Copies the visible form into the working fields; the date is kept with Latin digits so it
	 * can be parsed and compared with the cached value.
	 */
	private void readInputs() {
		fullname = input_name.getText().toString();
		phone = input_phone.getText().toString();
		email = input_email.getText().toString();
		birthdate = G.toEnglishDigits(input_date.getText().toString());
		gender = input_gender.getText().toString();
	}

	/**
	 * Validation messages are collected one per line and shown together; for date and gender a
	 * fixed message replaces the validator's text. The update is sent only when no check fails.
	 */
	public void saveProfile() {
		readInputs();

		String msg = "";

		String temp;
		temp = Validators.validateName(fullname);
		if (temp != null)
			msg = msg + temp + "\n";

		temp = Validators.validatePhone(phone);
		if (temp != null)
			msg = msg + temp + "\n";

		temp = Validators.validateEmail(email);
		if (temp != null)
			msg = msg + temp + "\n";

		temp = Validators.validateDate(birthdate);
		if (temp != null)
			msg = msg + "تاریخ تولد خود را وارد نکرده اید" + "\n";

		temp = Validators.validateGender(gender);
		if (temp != null)
			msg = msg + "جنسیت خود را تعیین نکرده اید";

		if(msg.length() > 0) {
			new SweetAlertDialog(ActivityEditProfile.this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText("بررسی مجدد")
					.setContentText("لطفا موارد زیر را بررسی کنید و مجددا درخواست دهید:\n" + msg)
					.show();
		} else {
			// The progress dialog is created in onPreExecute2, so it is shown on the UI thread
			// before the request starts.
			new BackgroundTask<Void, Void, Response>() {
				SweetAlertDialog progressDialog;

				@Override
				protected void onPreExecute2() {
					super.onPreExecute2();
					progressDialog = new SweetAlertDialog(ActivityEditProfile.this, SweetAlertDialog.PROGRESS_TYPE);
					progressDialog
							.setTitleText("شکیبا باشید")
							.setContentText("در حال ثبت اطلاعات...");
					progressDialog.setCancelable(false);
					progressDialog.show();

				}

				@Override
				protected Response doInBackground2(Void... params) {
					// An unparsable or empty birthdate leaves date at 0; otherwise milliseconds
					// are divided down to seconds, the unit fetchProfile reads back.
					long date = 0;
					try {
						PersianCalendar c = new PersianCalendar();
						c.parse(birthdate);
						date = c.getTimeInMillis() / 1000;
					} catch (Exception e) {
					}

					int genderInt = TblPassenger.gender2int(TblPassenger.string2gender(gender));
					return PassengerApi.updateProfile(
							TblPassenger.current().getToken(),
							TblPassenger.current().getServerId(),
							phone,
							fullname,
							email,
							date,
							genderInt
					);
				}

				@Override
				protected void onPostExecute2(Response response) {
					super.onPostExecute2(response);
					progressDialog.dismiss();

					// Logs the success or failure of every attempt before branching.
					Analytics.logUpdateProfile(response.isOk());

					if (response.isOk()) {

						// All three success branches save name, email, gender and birth date but
						// never the phone. NotAcceptable means the number is already registered,
						// so the other fields are kept and a warning is shown.
						if(response.getStatus() == Response.StatusCode.NotAcceptable) {

							TblPassenger.current()
									.setFullName(fullname)
									.setEmail(email)
									.setGender(TblPassenger.string2gender(gender))
									.setBirthDate(birthdate)
									.save();

							new SweetAlertDialog(ActivityEditProfile.this, SweetAlertDialog.WARNING_TYPE)
									.setTitleText("عملیات غیرمجاز")
									.setContentText("شماره تلفن همراهی که وارد کرده اید قبلا در سیستم ثبت شده است. لطفا شماره دیگری انتخاب کنید. (به جز شماره تلفن، سایر اطلاعات شما ذخیره شد.)")
									.setConfirmText("متوجه شدم")
									.show();
						} else if(response.getStatus() == Response.StatusCode.Accepted) {

							TblPassenger.current()
									.setFullName(fullname)
									.setEmail(email)
									.setGender(TblPassenger.string2gender(gender))
									.setBirthDate(birthdate)
									.save();

							// Accepted means the new phone still needs confirming; the
							// verification dialog gets the server id and the unsaved number.
							VerificationFragment.newInstance(TblPassenger.current().getServerId(), phone).setNewPassenger(false).show(ActivityEditProfile.this.getSupportFragmentManager(), "FragmentVerification");
						} else {

							TblPassenger.current()
									.setFullName(fullname)
									.setEmail(email)
									.setGender(TblPassenger.string2gender(gender))
									.setBirthDate(birthdate)
									.save();

							// Any other success status closes the screen.
							finish();
						}

					} else {
						new SweetAlertDialog(ActivityEditProfile.this, SweetAlertDialog.ERROR_TYPE)
								.setTitleText("عملیات ناموفق")
								.setContentText("متاسفانه در حین انجام عملیات با خطا مواجه شدیم. مجددا تلاش کنید.")
								.show();
					}

				}
			}.setPostErrorHandler(CrashReporter.getInstance()).execute();
		}
	}

	@Override
	public void onBackPressed() {
		// Reads the form first so hasChanges sees what is on screen; with changes it asks before
		// leaving, otherwise it finishes at once.
		readInputs();
		if (hasChanges()) {
			final SweetAlertDialog dialog = new SweetAlertDialog(ActivityEditProfile.this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("خروج")
					.setContentText("آیا مطمین هستید که بدون ثبت تغییرات، مایل به خروج از این صفحه هستید؟")
					.setCancelText("خیر")
					.setConfirmText("بله");
			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					dialog.dismiss();
					finish();
				}
			}).show();
		} else {
			finish();
		}
	}

	/**
	 * After confirmation, clears the stored passengers and opens the authentication screen in a
	 * fresh task; the flags clear the back stack, so back cannot return here.
	 */
	public void onClick_logout(View view) {
		new SweetAlertDialog(ActivityEditProfile.this, SweetAlertDialog.WARNING_TYPE)
				.setTitleText("خروج")
				.setContentText("آیا برای خروج از حساب کاربری خود اطمینان دارید؟")
				.setConfirmText("بله")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						TblPassenger.logOutAll();
						startActivity(new Intent(ActivityEditProfile.this, ActivityAuthentication.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
						finish();
					}
				})
				.setCancelText("خیر")
				.show();


	}

	/**
	 * Runs on the main thread so it can touch views; only image-type events are handled.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AvatarPicture avatarPicture) {
		if(avatarPicture.getType() == AvatarPicture.AvatarType.AvatarImage) {
			loadAvatar(avatarPicture.getUri(), false);
		}
	}

	/**
	 * A missing file is downloaded only when autoDownload is true; both callers here pass false.
	 * The URI is set first, then replaced by the decoded bitmap, which also feeds the blurred
	 * backdrop. Any other exception, such as a null path, is caught and logged.
	 */
	public void loadAvatar(Uri uri, boolean autoDownload) {
		try {
			File picture = new File(uri.getPath());
			if (!picture.exists()) {
				if(autoDownload)
					downloadAvatar(this);
			} else{
				avatar.setImageURI(uri);

				try (InputStream in = getContentResolver().openInputStream(uri)) {
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					avatar.setImageBitmap(bitmap);

					Blurry.with(this).color(Color.argb(32, 51, 61, 71)).from(bitmap).into(backdrop);
				} catch (IOException e) {
					e.printStackTrace();
				}


			}
		} catch (Exception e) {
			G.logDebug("ERROR in loading avatar. " + e);
		}
	}
}
