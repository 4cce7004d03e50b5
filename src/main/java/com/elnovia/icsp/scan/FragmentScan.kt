/*
 * Runs a camera barcode scanner on a SurfaceView and turns the decoded text into a charger number
 * and optional port, which it saves in preferences and uses to query charger info through
 * CheckChargingInfoManager. The camera opens from onResume or when the fragment is shown again,
 * and closes in onPause or when hidden. hasSurface decides whether to open the camera at once or
 * wait for surfaceCreated. A decode goes through handleDecode to finishscan and then
 * queryChargerInfo, which shows the dialog and starts a one-second timer that re-sends the query
 * until an RslHandler callback or onDestroy cancels it. onSuccess moves on with the parsed
 * ChargePointInfo, and a charger-info failure restarts decoding.
 */
package com.elnovia.icsp.scan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Vibrator
import android.support.design.widget.AppBarLayout
import android.text.TextUtils
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import com.alibaba.fastjson.JSON
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.camera.CameraManager
import com.google.zxing.decoding.CaptureActivityHandler
import com.google.zxing.decoding.InactivityTimer
import com.google.zxing.view.ViewfinderView
import com.elnovia.icsp.R
import com.elnovia.icsp.base.MyApp
import com.elnovia.icsp.base.MyBaseFragment
import com.elnovia.icsp.base.MyConstant
import com.elnovia.icsp.beans.ChargePointInfo
import com.elnovia.icsp.beans.RslBean
import com.elnovia.icsp.manager.CheckChargingInfoManager
import com.elnovia.icsp.search.MainActivity
import com.elnovia.icsp.tools.util.SPUtil
import com.elnovia.icsp.utils.ToastUtils
import com.elnovia.icsp.webReq.RslHandler

import java.io.IOException
import java.util.Vector

/**
 * A simple [Fragment] subclass.
 */
class FragmentScan : MyBaseFragment(), RslHandler, SurfaceHolder.Callback {

    lateinit var viewfinder_content: ViewfinderView
    internal lateinit var intent: Intent
    private var type: Int = 0
    /**
     * Number of CHARGERINFO errors counted so far; onError keeps the dialog up while it is below
     * 3, and nothing shown resets it.
     */
    internal var count: Int = 0


    /**
     * True while the SurfaceView's surface exists, so the camera can be opened at once instead of
     * waiting for surfaceCreated.
     */
    private var hasSurface: Boolean = false
    private var inactivityTimer: InactivityTimer? = null
    private var mediaPlayer: MediaPlayer? = null
    private var playBeep: Boolean = false
    private var torch_on: Boolean = false
    private var vibrate: Boolean = false
    private var qrcode = ""
    /**
     * Decode loop bound to the open camera; it is null while the camera is closed, and initCamera
     * creates it only when it is null.
     */
    private var handler: CaptureActivityHandler? = null
    private var decodeFormats: Vector<BarcodeFormat>? = null
    private var characterSet: String? = null
    private lateinit var ccif: CheckChargingInfoManager
    /**
     * Set by finishscan before any query; queryChargerInfo and the timer's onFinish read it, so
     * neither may run before a scan.
     */
    private lateinit var chargerNo: String

    override fun logout() {
        mActivity.intent2w(13);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears any port saved by an earlier scan, so a scan without a "-port" part does not
        // reuse an old one.
        SPUtil.put(MyApp.instance, SPUtil.sp_chargePort, "", SPUtil.chargerecord);
        if (arguments != null) {
            // newInstance always stores "type" as an Int; it is passed on to FragmentInpuNum when
            // the number is typed in by hand.
            this.type = arguments!!.getSerializable("type") as Int
        }
    }

    override fun initV() {
        // CameraManager.get() in onPause, onHiddenChanged, initCamera and the torch toggle depends
        // on this init having run.
        CameraManager.init(MyApp.instance)
        hasSurface = false
        inactivityTimer = InactivityTimer(mContext as Activity)
        viewfinder_content = (viewA.findViewById(R.id.viewfinder_content) as ViewfinderView?)!!
        // Leaves the progress dialog cancelable and hidden until finishscan or queryChargerInfo
        // shows it.
        dialog.setCancelable(true);
        dialog.cancel();
        // This fragment is passed as the RslHandler, so query results come back through onSuccess,
        // onError and onFail.
        ccif = CheckChargingInfoManager(this);
    }


    override fun setPageName(): String? {
        return getString(R.string.charge_scan_page)
    }

    override fun layoutId(): Int {
        return R.layout.fragment_scan
    }


    override fun setClickLsn() {
        (view!!.findViewById(R.id.btn_gotoback) as Button).setOnClickListener(this)
        (view!!.findViewById(R.id.iv_barcode_torch) as ImageView).setOnClickListener(this)
        (view!!.findViewById(R.id.llayout_inputchargernum) as LinearLayout).setOnClickListener(this)
        (view!!.findViewById(R.id.llayout_mycharger) as LinearLayout).setOnClickListener(this)
    }

    override fun setTitle() {
        (mActivity.findViewById(R.id.app_bar) as AppBarLayout).visibility = View.GONE
    }

    override fun myClick(v: View) {
        val id = v.id
        when (id) {
            R.id.btn_gotoback -> {
                // Clears the fragment stack, brings MainActivity forward as single-top, and
                // finishes the host activity.
                mActivity.rmAllFrag()
                val intent = Intent(mActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                mActivity.startActivity(intent)
                mActivity.finish()
            }
            R.id.llayout_inputchargernum -> {
                //手动输入充电桩编号
                mActivity.addFrag(FragmentInpuNum.newInstance("", type), this)
            }
            R.id.iv_barcode_torch -> {
                // Flips the flag and its icon first, so setFlash gets the new state.
                if (torch_on) {
                    torch_on = false
                    (view!!.findViewById(R.id.iv_barcode_torch) as ImageView).setImageResource(R.drawable.barcode_torch_off)
                } else {
                    torch_on = true
                    (view!!.findViewById(R.id.iv_barcode_torch) as ImageView).setImageResource(R.drawable.barcode_torch_on)
                }
                CameraManager.get().setFlash(torch_on)
            }
        }
    }


    override fun onStart() {
        //检查是否有正在充电线程

        super.onStart()
        // Runs on every start; its result comes back through the RslHandler callbacks below.
        ccif.checkChargingInfo();
    }

    override fun onResume() {
        super.onResume()
        val surfaceView = view!!.findViewById(R.id.scanner_view) as SurfaceView;
        val surfaceHolder = surfaceView.holder
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder)
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this)
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        }
        decodeFormats = null
        characterSet = null
        playBeep = true
        val audioService = mActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The beep is kept only in normal ringer mode; vibration is still turned on below either
        // way.
        if (audioService.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false
        }
        // Builds the player only on the first call when a beep is wanted; later calls keep the
        // existing player.
        initBeepSound()
        vibrate = true
    }

    override fun onPause() {
        super.onPause()
        // Stops the decode loop before closing the driver, and clears the handler so initCamera
        // builds a new one next time.
        if (handler != null) {
            handler!!.quitSynchronously()
            handler = null
        }
        CameraManager.get().closeDriver()
    }

    override fun onDestroyView() {
        inactivityTimer?.shutdown()
        super.onDestroyView()
    }


    fun handleDecode(result: Result, barcode: Bitmap?) {
        // Relies on initV having created the timer.
        inactivityTimer!!.onActivity()
        playBeepSoundAndVibrate()
        val resultString = result.text
        // A blank decode gives up and goes back to MainActivity, so finishscan only ever gets
        // non-empty text from here.
        if (TextUtils.isEmpty(resultString)) {
            mActivity.rmAllFrag();
            mActivity.startActivity(Intent(mActivity, MainActivity::class.java));
            mActivity.finish();
        } else {
            qrcode = resultString;
            finishscan(qrcode);
        }
    }

    /**
     * Called when the hidden state (as returned by isHidden()} of the fragment has changed.
     * Fragments start out not hidden; this will be called whenever the fragment changes state from that.

     * @param hidden True if the fragment is now hidden, false if it is not visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // Marks the surface as existing, so showing the fragment again opens the camera
            // directly instead of waiting for surfaceCreated.
            hasSurface = true
            if (handler != null) {
                handler!!.quitSynchronously()
                handler = null
            }
            CameraManager.get().closeDriver()
        } else {
            val surfaceView = view!!.findViewById(R.id.scanner_view) as SurfaceView;
            val surfaceHolder = surfaceView.holder
            if (hasSurface) {
                // The activity was paused but not stopped, so the surface still exists. Therefore
                // surfaceCreated() won't be called, so init the camera here.
                initCamera(surfaceHolder)
            } else {
                // Install the callback and wait for surfaceCreated() to init the camera.
                surfaceHolder.addCallback(this)
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
            }
            decodeFormats = null
            characterSet = null
            playBeep = true
            val audioService = mActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (audioService.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                playBeep = false
            }
            initBeepSound()
            vibrate = true
        }
    }

    /**
     * If the driver cannot be opened, it returns quietly, and handler stays null until a later
     * call succeeds.
     */
    private fun initCamera(surfaceHolder: SurfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder)
        } catch (ioe: IOException) {
            return
        } catch (e: RuntimeException) {
            return
        }

        // Guards against a second decode loop when the camera is opened again while a handler
        // still exists.
        if (handler == null) {
            handler = CaptureActivityHandler(this, decodeFormats, characterSet)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Stops a second initCamera call when onResume has already opened the camera for this
        // surface.
        if (!hasSurface) {
            hasSurface = true
            initCamera(holder)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The next onResume then waits for surfaceCreated instead of opening the camera directly.
        hasSurface = false
    }

    /**
     * Asserts non-null, so it must only be called while a decode loop exists, between initCamera
     * and onPause or hiding.
     */
    fun getHandler(): Handler {
        return handler!!
    }

    fun drawViewfinder() {
        viewfinder_content.drawViewfinder()

    }

    /**
     * On an IOException the player is dropped, and playBeepSoundAndVibrate then skips the sound
     * but can still vibrate.
     */
    private fun initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            // Makes the hardware volume keys adjust the music stream used for the beep.
            mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC)
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mediaPlayer!!.setOnCompletionListener(beepListener)

            val file = resources.openRawResourceFd(R.raw.beep)
            try {
                mediaPlayer!!.setDataSource(file.fileDescriptor, file.startOffset, file.length)
                file.close()
                // Plays at 0.10 of full volume on both the left and right channels.
                mediaPlayer!!.setVolume(BEEP_VOLUME, BEEP_VOLUME)
                mediaPlayer!!.prepare()
            } catch (e: IOException) {
                mediaPlayer = null
            }

        }
    }

    private fun playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer!!.start()
        }

        if (vibrate) {
            val vibrator = mActivity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Vibrates for VIBRATE_DURATION, 200 ms.
            vibrator.vibrate(VIBRATE_DURATION)
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private val beepListener = MediaPlayer.OnCompletionListener { mediaPlayer -> mediaPlayer.seekTo(0) }

    private fun finishscan(chargernumber: String) {
        if (chargernumber.length > 0) {

            // Shows the dialog and starts the retry timer before the text is parsed;
            // queryChargerInfo shows and restarts them again.
            dialog.show();
            countDownTimer.start();
            // Splits the scanned text at "-". For "ABC123-2" the charger number is "ABC123" and
            // "2" is saved as the port. For "ABC123" or "ABC123-" (trailing empties are dropped)
            // the whole text, less any trailing dashes, is the charger number and the saved port
            // is cleared.
            val cs = chargernumber.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray();
            // If the text is only dashes, such as "---", every piece is empty and is dropped, so
            // cs is empty and the whole text "---" becomes the charger number.
            this.chargerNo = if (cs.isNotEmpty()) cs[0] else chargernumber;
            // Clears the port first, so only a text with a second piece stores a new one.
            SPUtil.put(MyApp.instance, SPUtil.sp_chargePort, "", SPUtil.chargerecord);
            if (cs.size > 1) {
                this.chargerNo = cs[0];
                SPUtil.put(MyApp.instance, SPUtil.sp_chargePort, cs[1], SPUtil.chargerecord);
            }
            // Saves the parsed charger number under scan_qcode.
            SPUtil.put(MyApp.instance, SPUtil.scan_qcode, chargerNo, SPUtil.chargerecord);
            queryChargerInfo();
        } else {
            ToastUtils.toast("扫描失败");
            mActivity.rmAllFrag();
            mActivity.startActivity(Intent(mActivity, MainActivity::class.java));
            mActivity.finish();
        }
    }

    private fun queryChargerInfo() {
        dialog.show();
        // Cancelling before start means a restart from finishscan, onError or the timer itself
        // leaves only one countdown pending.
        countDownTimer.cancel();
        countDownTimer.start();
        // The result comes back as onSuccess, onError or onFail with code CHARGERINFO.
        ccif.getChargerInfo(chargerNo);

    }

    companion object {

        private var BEEP_VOLUME = 0.10f
        private var VIBRATE_DURATION = 200L

        /**
         * The qrcode is stored under "FragmentScan", and type defaults to 0.
         */
        fun newInstance(qrcode: String, type: Int = 0): FragmentScan {
            val mFScan = FragmentScan()
            val args = Bundle()
            args.putSerializable("FragmentScan", qrcode)
            args.putSerializable("type", type)
            mFScan.arguments = args
            return mFScan
        }
    }

    /**
     * The timer is cancelled, but a CHARGERINFO error re-sends the query at once through
     * queryChargerInfo, which starts the timer again.
     */
    override fun onError(code: Int) {
        countDownTimer.cancel()
        if (code == MyConstant.CHARGERINFO) {
            queryChargerInfo()
            // With count starting at 0, the first three errors raise it to 3 and leave the dialog
            // showing. From the fourth error on, the query is still re-sent, but the dialog is
            // cancelled right after queryChargerInfo shows it.
            if (count < 3) {
                count++
            } else {
                dialog.cancel()
            }
        } else {
            dialog.cancel()
        }
    }

    override fun onSuccess(rslBe: RslBean<*>?, code: Int) {
        dialog.cancel()
        countDownTimer.cancel()
        // Parses the content into ChargePointInfo, saves it under "chargerinfo", and moves on with
        // intent2w(23, ..., false). CHARING makes the same call with true instead.
        if (code == MyConstant.CHARGERINFO) {
            val wsci = JSON.parseObject<ChargePointInfo>(rslBe?.getContent(), ChargePointInfo::class.java)
            SPUtil.save("chargerinfo", wsci!!, SPUtil.chargestatus)
            mActivity.intent2w(23, null, null, null, false)
        } else if (code == MyConstant.CHARING) {
            mActivity.intent2w(23, null, null, null, true)
        }
    }

    override fun onFail(s: String?, code: Int) {
        dialog.cancel()
        countDownTimer.cancel()
        // Only a failed charger-info query shows the message and decodes again with a fresh
        // handler. Other failures just stop the dialog and timer.
        if (code == MyConstant.CHARGERINFO) {
            ToastUtils.toast(s)
            handler?.quitSynchronously()
            handler = null
            // With handler cleared, initCamera builds a new CaptureActivityHandler on the same
            // surface, so scanning resumes.
            initCamera((view!!.findViewById(R.id.scanner_view) as SurfaceView).holder)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending onFinish from firing queryChargerInfo after the fragment is destroyed.
        countDownTimer.cancel()
    }


    /**
     * Runs once for one second. Because onFinish calls queryChargerInfo, which starts the timer
     * again, the query repeats every second until onSuccess, onError, onFail or onDestroy cancels
     * it.
     */
    private val countDownTimer = object : CountDownTimer((1000).toLong(), (1000).toLong()) {
        override fun onTick(l: Long) {
        }

        override fun onFinish() {

            queryChargerInfo();
        }
    };
}// Required empty public constructor
