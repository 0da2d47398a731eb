/*
 * Shows a dialog where the user types a contact name or email, resolves it to a ContactModel and
 * hands that to the registered OnContactSelected listener. onShow wires the positive button to
 * onClick, which takes one of three paths: it reuses the suggestion picked from the autocomplete
 * list, accepts a well-formed outside email as a new external contact, or asks the server for the
 * user with getUser and then looks them up with findContact. Picking a suggestion stores it in
 * lastContact, and any later edit clears it, so a picked suggestion is reused only while the field
 * still holds exactly its name. choose clears this state, dismisses the dialog and then notifies
 * the listener.
 */
package com.mt.app.spaces.activities.contacts.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.adapters.SuggestionAdapter;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.classes.api.ApiConst;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.mail.ContactModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;

public class NewContactFragment extends DialogFragment implements AdapterView.OnItemClickListener, TextWatcher, DialogInterface.OnShowListener, View.OnClickListener {

  private AutoCompleteTextView mContact;
  private SuggestionAdapter mAdapter;
  /**
   * Suggestion picked from the dropdown; afterTextChanged and choose both reset it to null.
   */
  private ContactModel lastContact;
  private OnContactSelected onContactSelected;

  /**
   * Error line under the input; onClick hides it at the start of each attempt and setError shows
   * it again.
   */
  private TextView mError;

  private static final String EMAIL_PATTERN = "^[_A-Za-zА-Яа-я0-9-\\+]+(\\.[_A-Za-zА-Яа-я0-9-]+)*@"
      + "[A-Za-zА-Яа-я0-9-]+(\\.[A-Za-zА-Яа-я0-9]+)*(\\.[A-Za-zА-Яа-я]{2,})$";
  private static final Pattern pattern = Pattern.compile(EMAIL_PATTERN);
  private static final int PADDING = Toolkit.dp(8f);


  @Override
  public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

    // The adapter fills the dropdown from the getContacts query in NewContactSuggestionAdapter.
    mAdapter = new NewContactSuggestionAdapter(getActivity(), R.layout.simple_dropdown_item_1line);

    LinearLayout container = new LinearLayout(getActivity());
    container.setOrientation(LinearLayout.VERTICAL);

    mContact = new AutoCompleteTextView(getActivity());
    mContact.setHint(R.string.contact_email);
    mContact.setAdapter(mAdapter);
    mContact.setMaxLines(1);
    // Caps input at 64 characters.
    mContact.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});

    mContact.setOnItemClickListener(this);
    mContact.addTextChangedListener(this);

    mError = new TextView(getActivity());

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.leftMargin = Toolkit.dp(10); params.rightMargin = Toolkit.dp(10);

    container.addView(mContact, params);
    container.addView(mError, params);
    mError.setVisibility(View.GONE);
    mError.setTextColor(getActivity().getResources().getColor(R.color.error));
    mError.setTypeface(null, Typeface.ITALIC);
    mError.setPadding(PADDING, 0, PADDING, 0);

    // The button's built-in handler would dismiss the dialog on every click, so onShow replaces it
    // with this fragment; that keeps the dialog open when a lookup fails and an error is shown.
    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.new_contact).setView(container)
        .setPositiveButton(R.string.write, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    dialog.setOnShowListener(this);

    // A "name" argument starts a lookup at once; removing it stops a recreated dialog from running
    // the same lookup again.
    if (getArguments().containsKey("name")) {
      mContact.setText(getArguments().getString("name"));
      getArguments().remove("name");
      onClick(mContact);
    }

    return dialog;
  }

  @Override
  public void onClick(View v) {

    final Context context = getActivity();
    mError.setVisibility(View.GONE);

    String typedContact =  mContact.getText().toString();

    // Reuses the picked suggestion without any server call, but only while the text still equals
    // its name.
    if (lastContact != null && typedContact.equals(lastContact.getName())) {
      choose(this.lastContact);
    } else {
      if (TextUtils.isEmpty(typedContact)) {
        setError(context.getString(R.string.need_contact_name));
      } else {

        if (typedContact.contains("@")) {

          if (typedContact.substring(typedContact.lastIndexOf("@")).equalsIgnoreCase("@spaces.ru")
              || typedContact.substring(typedContact.lastIndexOf("@")).equalsIgnoreCase("@spcs.me")){
            typedContact = typedContact.replaceAll("(?i)@(spaces\\.ru|spcs\\.me)$", "");
          } else {

            if (pattern.matcher(typedContact).matches()) {
              ContactModel external = new ContactModel().setNew(true).setExternal(true).setUserId(0);
              external.setName(typedContact);
              choose(external);
            } else {
              setError(context.getString(R.string.wrong_email_format));
            }
            return;
          }

        }

        // Two-step lookup: getUser turns the typed name into a user id, then findContact checks
        // whether that user is already a contact.
        Toolkit.showProgressDialog(R.string.searching_user, context);

        ApiParams params = new ApiParams(); params.put("user", typedContact);


        ApiQuery.post(ApiQuery.getAction("api/mysite"), "getUser", params).onSuccess((code, response) -> {
          Toolkit.hideProgressDialog();

          try {

            if (response.getInt("code") == ApiConst.API_CODE.COMMON.SUCCESS) {

              ApiParams newParams = new ApiParams();
              newParams.put("User_id", response.getInt("user_id"));
              newParams.put("List", (byte) 0);

              Toolkit.showProgressDialog(R.string.searching_contact, context);

              // SUCCESS picks the existing contact. ERR_CONTACT_NOT_FOUND builds a new contact
              // from getUser's name, id and avatar. Any other code shows the server's message as a
              // toast and leaves the dialog open.
              ApiQuery.post(ApiQuery.getAction("api/mail"), "findContact", newParams)
                  .onSuccess((findCode, findResponse) -> { SpacesApp.runUI(() -> {

                    Toolkit.hideProgressDialog();

                    try {

                      int findResultCode = findResponse.getInt("code");

                      if (findResultCode == ApiConst.API_CODE.COMMON.SUCCESS) {
                        choose(new ContactModel(findResponse.getJSONObject("contact")));
                      } else if (findResultCode == ApiConst.API_CODE.MAIL.ERR_CONTACT_NOT_FOUND) {
                        ContactModel contact = new ContactModel().setNew(true);
                        contact.setName(response.getString("name"));
                        // A missing user_id or avatar is ignored, so the contact is still chosen
                        // with its name alone.
                        try {
                          contact.setUserId(response.getInt("user_id"));
                          contact.setAvatar(response.getString("avatar"));
                        } catch (Exception e) {}
                        choose(contact);
                      } else {
                        SpacesApp.getInstance().showToast(ApiQuery.getCodeString(findResponse), Toast.LENGTH_SHORT);
                      }

                    } catch (JSONException ex) {
                      Log.e("ERROR", ex.toString());
                    }
                  }); return Unit.INSTANCE; })
                  .onFailure((findCode, findErrorResponse) -> { SpacesApp.runUI(() -> {
                    Toolkit.hideProgressDialog();
                    try {
                      ContactModel contact = new ContactModel().setNew(true);
                      contact.setName(findErrorResponse.getString("name"));
                      contact.setAvatar(response.getString("avatar"));
                      contact.setUserId(findErrorResponse.getInt("user_id"));
                      choose(contact);
                    } catch (Exception e) {
                      setError(context.getString(R.string.user_not_found));
                    }
                  }); return Unit.INSTANCE; }).execute();

            } else {
              setError(context.getString(R.string.user_not_found));
            }

          } catch (JSONException e) {
            Toolkit.hideProgressDialog();
          }
          return Unit.INSTANCE;
        }).onFailure((code, errorResponse) -> {
          Toolkit.hideProgressDialog();

          SpacesApp.runUI(() -> {
            try {
              ContactModel contact = new ContactModel().setNew(true);
              contact.setName(errorResponse.getString("owner_name"));
              contact.setAvatar(errorResponse.getJSONObject("owner_widget").getJSONObject("photo_widget").getString("previewURL"));
              contact.setUserId(errorResponse.getInt("owner_id"));
              choose(contact);
            } catch (Exception e) {
              // no owner in the answer: there is no such user
              setError(context.getString(R.string.user_not_found));
            }
          });
          return Unit.INSTANCE;
        }).execute();

      }
    }
  }

  /**
   * Clears lastContact and the text before dismissing, then passes the contact to the listener if
   * one is set.
   */
  public void choose(ContactModel contact) {
    lastContact = null;
    mContact.setText(null);
    dismiss();
    if (getOnContactSelected() != null) {
      getOnContactSelected().onContactSelected(contact);
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
  }

  public NewContactFragment.OnContactSelected getOnContactSelected() {
    return onContactSelected;
  }

  public void setOnContactSelected(NewContactFragment.OnContactSelected onContactSelected) {
    this.onContactSelected = onContactSelected;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Stores the model at the clicked position so onClick can choose it directly.
    this.lastContact = (ContactModel) mAdapter.getModel(position);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    // Any edit invalidates the picked suggestion, so a changed name goes through the server
    // lookup.
    lastContact = null;
  }

  public interface OnContactSelected {
    public void onContactSelected(ContactModel contact);
  }

  @Override
  public void onShow(DialogInterface dialog) {
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
  }

  /**
   * Posted to the UI thread because network callbacks call it.
   */
  private void setError(final CharSequence str) {

    SpacesApp.runUI(() -> {
      mError.setVisibility(View.VISIBLE);
      mError.setText(str);
    });

  }

  private static class NewContactSuggestionAdapter extends SuggestionAdapter {
    public NewContactSuggestionAdapter(Context context, int layoutId) {
      super(context, layoutId);
    }

    @Override
    protected List<BaseModel> getList(CharSequence constraint) {
      final List<BaseModel> returnList = new ArrayList<>();
      if (TextUtils.isEmpty(constraint)) return returnList;

      ApiParams params = new ApiParams(); params.put("q", constraint.toString());

      ApiQuery.post(ApiQuery.getAction("api/mail"), "getContacts", params).onSuccess((code, response) -> {
        try {
          JSONArray arr = response.getJSONArray("contacts");
          // Items that fail to parse are skipped, and each new name is compared with every entry
          // already added, so the first contact with a given name wins.
          for(int i = 0, l = arr.length(); i < l; i++){
            try {
              ContactModel contact = new ContactModel(arr.getJSONObject(i));
              boolean cancel = false;

              // skip contacts whose name is already in the list
              for (BaseModel prev : returnList) {
                if (((ContactModel)prev).getName().equals(contact.getName())) {
                  cancel = true; break;
                }
              }

              if (!cancel) returnList.add(contact);
            } catch (Fragment.InstantiationException e) {}
          }
        } catch (JSONException e) {}
        return Unit.INSTANCE;
      }).execute();

      return returnList;
    }
  }

}
