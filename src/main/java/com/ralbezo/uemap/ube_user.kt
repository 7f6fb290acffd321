/*
 * Shows the courier's profile screen. It reads a cached JSON snapshot through main.ube_kv, fills
 * the status, points, balance, nickname and avatar views, and wires buttons that open help
 * dialogs, export pickup points to CSV, open a web page fragment, or change the avatar and
 * nickname. An avatar change takes two steps: the button launches the picker registered in
 * onCreate and stores a callback in img_pick_next; when the picker returns, the image is shrunk,
 * JPEG-encoded to Base64 and handed to that callback. main and fragment_view are set in
 * onViewCreated, so ube_user_init and every click handler depend on that having run. When the
 * snapshot lacks user data, a dialog appears and acknowledging it pops this fragment off the back
 * stack.
 */
package com.ralbezo.uemap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter

import org.json.JSONObject

class ube_user : Fragment()
{
  /**
   * Root view from onCreateView, kept so ube_user_init can find child views; reading it before
   * onViewCreated throws because it is lateinit.
   */
  private lateinit var fragment_view:View
  lateinit var main:MainActivity
  /**
   * Set once in onCreate; the Activity Result API requires registration before the fragment is
   * started, so it cannot be created inside a click handler.
   */
  var img_pick:ActivityResultLauncher<PickVisualMediaRequest>?=null
  /**
   * Receives the Base64 JPEG of a picked image. The default does nothing, so a pick made with no
   * callback assigned is dropped. It is replaced each time the avatar option is chosen.
   */
  var img_pick_next:(String)->Unit={}
  ///
  override fun onCreate(savedInstanceState:Bundle?)
  {
    super.onCreate(savedInstanceState)
    img_pick=registerForActivityResult(ActivityResultContracts.PickVisualMedia())
    {
      // uri is null when the user backs out of the picker, and then nothing happens.
      uri->
      if(uri!=null)
      {
        val source=ImageDecoder.createSource(requireContext().contentResolver,uri)
        // A corrupt or unsupported image only gets a message.
        val origin_bitmap=try{ImageDecoder.decodeBitmap(source)}catch(e:IOException){main.ube_toast("圖片無法讀取");return@registerForActivityResult}
        val scaledWidth=100
        // The height keeps the aspect ratio at a fixed width of 100. For example, 400x300 gives
        // 300/400*100 = 75, so the result is 100x75. Float division keeps the fraction until the
        // final truncation.
        val scaledHeight=(origin_bitmap.height.toFloat()/origin_bitmap.width*scaledWidth).toInt()
        val scaled_bitmap=Bitmap.createScaledBitmap(origin_bitmap,scaledWidth,scaledHeight,false)
        val byteArrayOutputStream=ByteArrayOutputStream()
        // JPEG quality 70 on a 100-pixel-wide image keeps the Base64 payload small enough to send
        // as one JSON field.
        scaled_bitmap.compress(Bitmap.CompressFormat.JPEG,70,byteArrayOutputStream)
        // NO_PADDING leaves out the trailing '=' characters; the avatar is later decoded with
        // Base64.DEFAULT.
        img_pick_next(Base64.encodeToString(byteArrayOutputStream.toByteArray(),Base64.NO_PADDING))
      }
    }
  }
  ///
  override fun onCreateView(inflater:LayoutInflater,container:ViewGroup?,savedInstanceState:Bundle?):View?
  {
    return inflater.inflate(R.layout.fragment_ube_user,container,false)
  }
  ///
  override fun onViewCreated(view:View,savedInstanceState:Bundle?)
  {
    super.onViewCreated(view,savedInstanceState)
    // Must be assigned before ube_user_init, because every handler below dereferences main; the
    // cast throws if the host activity is not MainActivity.
    main=activity as MainActivity
    fragment_view=view
    val bt_close=fragment_view.findViewById<View>(R.id.bt_close)
    main.ube_onclick(bt_close) { main.supportFragmentManager.popBackStackImmediate() }
    ube_user_init()
  }
  ///
  fun ube_user_init()
  {
    ///
    val tx1=fragment_view.findViewById<TextView>(R.id.tx1)
    val im1=fragment_view.findViewById<ImageView>(R.id.im1)
    val tx2=fragment_view.findViewById<TextView>(R.id.tx2)
    val ll1=fragment_view.findViewById<LinearLayout>(R.id.ll1)
    // tx3, tx4 and tx5 show sharing state, trip state and today's points; tx2 shows the balance
    // and tx1 the nickname.
    val tx3=fragment_view.findViewById<TextView>(R.id.l11t1)
    val tx4=fragment_view.findViewById<TextView>(R.id.l11t2)
    val tx5=fragment_view.findViewById<TextView>(R.id.l11t3)
    ///
    val ll1bt1=fragment_view.findViewById<View>(R.id.l11bt1)
    // Each of the first three buttons opens a one-button dialog explaining the matching value; the
    // callback only closes it.
    main.ube_onclick(ll1bt1)
    {
      main.ube_dialog("分享狀態","如果您的分享行程是有效的，此處就會顯示收益中，代表您在跑單的過程中 UBE 餐廳地圖同時也會累積分享積分！",null,arrayOf("關閉"),false)
      {
        ube_bt->
        main.ube_dialog?.dismiss()
      }
    }
    ///
    val ll1bt2=fragment_view.findViewById<View>(R.id.l11bt2)
    main.ube_onclick(ll1bt2)
    {
      main.ube_dialog("跑單狀態","您當前的跑單狀態，會有等單中、跑單中兩種狀態。",null,arrayOf("關閉"),false)
      {
        ube_bt->
        main.ube_dialog?.dismiss()
      }
    }
    ///
    val ll1bt3=fragment_view.findViewById<View>(R.id.l11bt3)
    main.ube_onclick(ll1bt3)
    {
      main.ube_dialog("今日積分","當分享狀態是收益中時，積分就會不斷累加，每日的 23:59 會將今日累積的積分轉成代幣。",null,arrayOf("關閉"),false)
      {
        ube_bt->
        main.ube_dialog?.dismiss()
      }
    }
    ///
    val ll1bt4=fragment_view.findViewById<View>(R.id.l11bt4)
    main.ube_onclick(ll1bt4)
    {
      // Dialog buttons are identified by a tag equal to their label, so only the second label
      // starts the export.
      main.ube_dialog("接單紀錄導出","這裡可以輸出您在UBE餐廳地圖紀錄的所有接單點位。",null,arrayOf("關閉","輸出成CSV"),false)
      {
        ube_bt->
        main.ube_dialog?.dismiss()
        if(ube_bt.tag=="輸出成CSV")
        {
          main.ube_toast("請稍候")
          ///
          val res=main.ube_sql("SELECT * FROM ube_points WHERE type = 1")//uber接單
          // The file is written first to the app-specific external directory and then copied to
          // public Downloads. Both copies use the same name, so each export overwrites the
          // previous one.
          val file=File(requireContext().getExternalFilesDir(null),"ube_output.csv")
          try
          {
            ///
            file.outputStream().use {
              stream->
              OutputStreamWriter(stream).use {
                writer->
                writer.write("時間戳,緯度,經度\n")
                ///
                for(i in 0 until res.length())
                {
                  val rec=res.getJSONObject(i)
                  ///
                  val time=rec.getInt("time")
                  val la=rec.getInt("la")
                  // Coordinates are stored as integers scaled by 10000 and divided back when
                  // written. For example, la 250331 becomes 25.0331 in the CSV; time is written
                  // unchanged.
                  val lo=rec.getInt("lo")
                  val type=rec.getInt("type")
                  val more=rec.getString("more")
                  ///
                  writer.write("${time},${la/10000.0},${lo/10000.0}\n")
                }
              }
            }
            ///
            val downloadsDir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val newfile=File(downloadsDir,"ube_output.csv")
            ///
            file.inputStream().use {
              input->
              newfile.outputStream().use {
                output->
                input.copyTo(output)
              }
            }
            // This toast is shown before the share step, so a failure in getUriForFile or
            // startActivity also shows the failure toast afterwards.
            main.ube_toast("已儲存至 Download 資料夾")
            ///
            val URI=FileProvider.getUriForFile(requireContext(),requireContext().packageName+".fileprovider",newfile)
            val sendintent=Intent(Intent.ACTION_SEND)
            sendintent.type="text/csv"
            sendintent.putExtra(Intent.EXTRA_STREAM,URI)
            // The read grant lets the receiving app open the content URI; NEW_TASK is set because
            // the chooser is started from a Context.
            sendintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            sendintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            requireContext().startActivity(Intent.createChooser(sendintent,"接單點歷史紀錄產生"))
          }
          catch(e:Exception)
          {
            e.printStackTrace()//導出失敗時打印錯誤信息並告知
            main.ube_toast("導出失敗")
          }
          ///
        }
      }
    }
    ///
    var raw=""
    var uber_status=""
    var uber_latitude=0.0
    var uber_longitude=0.0
    var uber_course=0.0
    var uber_speed=0.0
    var point=0.0
    var wallet=0.0
    var wallet_take=""
    var line_uid=""
    ///
    raw=main.ube_kv("GET","LOOP","","取得分享的詳細資訊")
    // An empty result goes to the no-data dialog at the bottom.
    if(raw!="")
    {
      val body=JSONObject(raw)
      // Both "info" and "user" must be present; missing either one ends in the same no-data
      // dialog.
      if(body.has("info"))
      {
        if(body.has("user"))
        {
          ///
          val user=body.getJSONObject("user")
          // optString and optDouble return the given default when a key is absent.
          uber_status=user.optString("uber_status","Online")
          val uber_tokenState=user.optString("uber_tokenState","INACTIVE")//ACTIVE為收益中
          uber_latitude=user.optDouble("uber_latitude",0.0)
          uber_longitude=user.optDouble("uber_longitude",0.0)
          uber_course=user.optDouble("uber_course",0.0)
          uber_speed=user.optDouble("uber_speed",0.0)
          val uber_name=user.optString("uber_name","未知")
          point=user.optDouble("ube_point",0.0)
          wallet=user.optDouble("ube_wallet",0.0)
          wallet_take=user.optString("ube_wallet_take","")
          line_uid=user.optString("ube_line_uid","")
          ///
          tx3.text=if(uber_tokenState=="ACTIVE")"收益中" else "已下線"//分享狀態
          tx4.text=if(uber_status=="EnRoute")"跑單中" else "等單中"//跑單狀態
          // String.format rounds and uses the default locale's decimal separator. For example,
          // 3.14159 shows as "3.14" here and a wallet of 7.26 shows as "7.3".
          tx5.text=String.format("%.2f",point)//今日積分
          tx2.text=String.format("%.1f",wallet)//目前餘額
          ///
          if(user.has("ube_set"))
          {
            val ube_set=user.getJSONObject("ube_set")
            val avatarBase64=ube_set.optString("avatar","")
            tx1.text=ube_set.optString("nickname","外送員")
            ///
            try
            {
              // Invalid Base64 throws and is swallowed, leaving the layout's image. Bytes that
              // BitmapFactory cannot decode yield null, which clears the ImageView.
              val imageBytes=Base64.decode(avatarBase64,Base64.DEFAULT)
              val bitmap=BitmapFactory.decodeByteArray(imageBytes,0,imageBytes.size)
              im1.setImageBitmap(bitmap)
            }
            catch(e:Exception)
            {}
          }
          ///
          if(user.length()>0)
          {
            ///
            val bt2=fragment_view.findViewById<View>(R.id.bt2)
            // Opens the web fragment on top of main_frame and adds it to the back stack, so Back
            // returns to this screen.
            main.ube_onclick(bt2)
            {
              ///
              val transaction=main.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                  R.anim.enter_animation,
                  R.anim.exit_animation,
                  R.anim.enter_animation,
                  R.anim.exit_animation
                )
                .addToBackStack(null)
              ///
              val fragment=ube_web()
              fragment.arguments=Bundle().apply { putString("url","https://events.example/event/9003/") }
              ///
              transaction.add(R.id.main_frame,fragment,"FRAGMENT_UBE_WEB").commit()
            }
            ///
            val bt1=fragment_view.findViewById<View>(R.id.bt1)
            main.ube_onclick(bt1)
            {
              // Offers avatar, nickname or close; the first two each start their own flow below.
              main.ube_dialog("個人資訊","選擇你想設定的資訊",null,arrayOf("頭貼","暱稱","關閉"),false)
              {
                ube_bt->
                main.ube_dialog?.dismiss()
                if(ube_bt.tag=="頭貼")
                {
                  img_pick?.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                  ///
                  img_pick_next=
                  {
                    b64string->
                    main.ube_toast("設定中請稍後")
                    val url=main.ube_base+"ube_api/set"
                    val body=JSONObject().apply {
                      put("k","avatar")
                      put("v",b64string)
                    }
                    main.ube_api(url,body,"更改頭貼")
                    {
                      // Code 200 refreshes the snapshot through ube_loop_ask and reports success.
                      // Any other code shows the server's message, and a reply without a code
                      // shows the network-error text.
                      val message=if(it.has("code"))
                      {
                        if(it.getInt("code")==200)
                        {
                          main.ube_loop_ask {}
                          "設定成功"
                        }
                        else it.getString("message")
                      }
                      else "網路錯誤，請稍候再試"
                      ///
                      main.ube_dialog("個人資訊",message,null,arrayOf("關閉"),false)
                      {
                        main.ube_dialog?.dismiss()
                      }
                    }
                  }
                }
                else if(ube_bt.tag=="暱稱")
                {
                  main.ube_dialog("個人資訊","輸入新暱稱",null,arrayOf("完成","關閉"),true)
                  {
                    ube_bt->
                    main.ube_dialog?.dismiss()
                    if(ube_bt.tag=="完成")
                    {
                      // Together with the next check, this accepts only 3 to 9 characters. A
                      // 2-character or 10-character name closes the dialog with no request and no
                      // message.
                      if(main.ube_dialog_input.length>2)
                      {
                        if(main.ube_dialog_input.length<10)
                        {
                          ////
                          var doit=true
                          // Matching is a case-sensitive substring test, and each match shows its
                          // own toast. For example, "UBE管理員" matches three words and shows three
                          // toasts.
                          val sensitive_words=arrayOf("管理員","管理","系統","UBE","ube")
                          for(word in sensitive_words)
                          {
                            if(main.ube_dialog_input.contains(word))
                            {
                              main.ube_toast("暱稱不可包含敏感字")
                              doit=false
                            }
                          }
                          if(doit)
                          {
                            main.ube_toast("設定中請稍後")
                            val url=main.ube_base+"ube_api/set"
                            val body=JSONObject().apply {
                              put("k","nickname")
                              put("v",main.ube_dialog_input)
                            }
                            main.ube_api(url,body,"更改暱稱")
                            {
                              val message=if(it.has("code"))
                              {
                                if(it.getInt("code")==200)
                                {
                                  main.ube_toast("設定成功")
                                  main.ube_loop_ask {}
                                  "設定成功"
                                }
                                else it.getString("message")
                              }
                              else "網路錯誤，請稍候再試"
                              ///
                              main.ube_dialog("個人資訊",message,null,arrayOf("關閉"),false)
                              {
                                main.ube_dialog?.dismiss()
                              }
                            }
                          }////
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          else
          {
            // An empty user object means no trip is being shared, so the profile cannot be shown.
            main.ube_toast("請先分享行程")
            main.ube_dialog("個人資訊","請先分享行程才能顯示個人頁面。",null,arrayOf("了解"),false)
            {
              ube_bt->
              main.ube_dialog?.dismiss()
              if(ube_bt.tag=="了解")
              {
                main.supportFragmentManager.popBackStackImmediate()
              }
            }
          }
        }
        else
        {
          // Reached when "user" is missing; acknowledging pops this fragment.
          main.ube_toast("暫無資料，請稍後再試")
          main.ube_dialog("個人資訊","暫無個人資料，請稍後再試。",null,arrayOf("了解"),false)
          {
            ube_bt->
            main.ube_dialog?.dismiss()
            if(ube_bt.tag=="了解")
            {
              main.supportFragmentManager.popBackStackImmediate()
            }
          }
        }
      }
      else
      {
        // Reached when "info" is missing.
        main.ube_toast("暫無資料，請稍後再試")
        main.ube_dialog("個人資訊","暫無個人資料，請稍後再試。",null,arrayOf("了解"),false)
        {
          ube_bt->
          main.ube_dialog?.dismiss()
          if(ube_bt.tag=="了解")
          {
            main.supportFragmentManager.popBackStackImmediate()
          }
        }
      }
    }
    else
    {
      // Reached when the snapshot string is empty.
      main.ube_toast("暫無資料，請稍後再試")
      main.ube_dialog("個人資訊","暫無個人資料，請稍後再試。",null,arrayOf("了解"),false)
      {
        ube_bt->
        main.ube_dialog?.dismiss()
        if(ube_bt.tag=="了解")
        {
          main.supportFragmentManager.popBackStackImmediate()
        }
      }
    }
  }
}
