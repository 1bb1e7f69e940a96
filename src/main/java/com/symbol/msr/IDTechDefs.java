/*
 * Parses the bytes a magnetic stripe reader sends after a swipe into separate track fields and
 * returns them in an Android Bundle. It also holds constants for the reader's frame bytes, track
 * sentinels and setting identifiers. processSwipeOutput picks a path by the first byte. A frame
 * starting with STX is checked for length and ETX, then verified with an XOR LRC and an additive
 * checksum (calculateLRC, calculateCheckSum). It is then split either by a fixed enhanced-mode
 * layout or by finding track sentinels with FindDataInArray. Any other input is read as a plain
 * header of track lengths followed by the tracks. Every helper is static and keeps no state, so
 * calls share nothing and need no order.
 */
package com.symbol.msr;

import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * The middleware class which also constitutes the IDTech
 * specific defines
 *
 */
public class IDTechDefs {

    /**
     * Log tag for every log call in processSwipeOutput.
     */
    private static final String TAG = "IDTechDefs";
    private static final boolean DEBUG = false;

    private static final int RETRY_ATTEMPTS = 4;
    
    //Starting and Ending Tags.
    public static final int STX = 0x02;
    public static final int S = 0x53;
    public static final int R = 0x52;
    /**
     * processSwipeOutput requires STX as the first byte and ETX as the last byte of an encrypted
     * frame.
     */
    public static final int ETX = 0x03;
    public static final int ACK = 0x06;
    public static final int NACK = 0x15;

    //track characters
    public static final byte T1StartSentinelValue = 0x25;
    /**
     * These sentinels bound each clear track in the sentinel-search branch of processSwipeOutput.
     * All three end sentinels have the same value, and tracks 2 and 3 share a start value. Track 3
     * also accepts the AAMVA start sentinel, tried only when the other one is absent.
     */
    public static final byte T1EndSentinelValue = 0x3F;
    public static final byte T2StartSentinelValue = 0x3B;
    public static final byte T2EndSentinelValue = 0x3F;
    public static final byte T3StartSentinelValue = 0x3B;
    public static final byte T3AAMVStartSentinelValue = 0x25;
    public static final byte T3EndSentinelValue = 0x3F;

    //Commands
    public static final int BeepID = 0x11;
    /**
     * Public identifiers of reader settings; none of them is referenced within this class.
     */
    public static final int TrackSelectID = 0x13;

    public static final int DataFmtID = 0x15;
    public static final int TrackSepID = 0x17;
    public static final int SendOptionID = 0x19;
    public static final int MSRReadingID = 0x1A;
    public static final int DecodingMethodID = 0x1D;
    public static final int ReviewID = 0x1F;
    public static final int TerminatorID = 0x21;
    public static final int FmVerID = 0x22;
    public static final int USBHIDFmtID = 0x23;
    public static final int Track1PrefixID = 0x34;
    public static final int Track2PrefixID = 0x35;
    public static final int Track3PrefixID = 0x36;
    public static final int Track1SuffixID = 0x37;
    public static final int Track2SuffixID = 0x38;
    public static final int Track3SuffixID = 0x39;
    public static final int PrefixID = 0xD2;
    public static final int PostfixID = 0xD3;
    public static final int SerialNoID = 0x4E;
    public static final int SecurityLevelCheck = 0x7E;
    public static final int Track3AAMVAStartSentinel = 0x66;
    public static final int Track3ISOStartSentinel = 0x68;
    public static final int PrePANID = 0x49;
    public static final int PostPANID = 0x4A;
    public static final int MaskCharID = 0x4B;
    public static final int DispExpDateID = 0x50;

    private final static int ISO_ABA_MODE = 0;
    private final static int RAW_MODE = 4;
    private final static int AAMVA_MODE = 1;
    private final static int OTHER_CARD_MODE = 3;

    /**
     * Each enhanced code is its base mode with bit 0x80 set, for example 0x80 | 4 = 0x84 for raw
     * mode. processSwipeOutput compares the card type byte only against ENHANCED_ISO_ABA_MODE. Any
     * other value, including the plain mode codes, takes the sentinel-search branch.
     */
    private final static int ENHANCED_ISO_ABA_MODE = 0x80;
    private final static int ENHANCED_RAW_MODE = 0x84;
    private final static int ENHANCED_AAMVA_MODE = 0x81;
    private final static int ENHANCED_OTHER_CARD_MODE = 0x83;

    /**
     * Bundle keys under which processSwipeOutput stores the combined output as a String and as
     * bytes; the per-track keys come from MSR.
     */
    public final static String DATA_STRING_TAG = "com.symbol.datawedge.data_string";
    public final static String DATA_TAG = "com.symbol.datawedge.msr_data";

    /**
     * Parses the raw swipe output into track 1, 2 and 3 data, together with
     * the encrypted, hashed and KSN fields when the reader sends them.
     * @param data raw reader output; starts with STX when encrypted
     * @param datalen Length of data
     * @param trackSeparator non-zero when a separator byte follows each track
     * (unencrypted mode)
     * @return bundle holding the parsed fields, or null when nothing was parsed
     */
    public static Bundle processSwipeOutput(byte[] data, int datalen, int trackSeparator) {
        // A Java assert runs only when the JVM has assertions enabled, so otherwise a datalen
        // larger than the array is not rejected here.
        assert data.length >= datalen;
        boolean EncryptionStatus = false;
        // Fixed field sizes in the enhanced layout: each track hash takes 20 bytes, the KSN 10 and
        // the session ID 8. When a field's flag bit is set, curr advances by that many bytes.
        int HASHED_OFFSET = 20;
        int DUKPT_KEY_OFFSET = 10;
        int KSN_OFFSET = 10;
        int SESSION_ID_OFFSET = 8;
        int total_len = 0;

        // Flag bits decoded from the encrypted frame header, each 0 or 1. The clear/masked,
        // encrypted, hashed, session and KSN flags decide which fields are sliced out, and the
        // track and encryption statuses are returned in the Bundle.
        int t1_sampling = 0, t2_sampling = 0, t3_sampling = 0;
        int t1_decode = 0, t2_decode = 0, t3_decode = 0;
        int t1_clear_masked_status = 0, t2_clear_masked_status = 0, t3_clear_masked_status = 0;
        int t1_encrypted_status = 0, t2_encrypted_status = 0, t3_encrypted_status = 0;
        int t1_hashed_status = 0, t2_hashed_status = 0, t3_hashed_status = 0;
        int enhanced_mode_sessionID = 0, enhanced_mode_KSN_Status = 0;
        int t1_status = 0, t2_status = 0, t3_status = 0;
        int t1EndSentinel = 0, t2EndSentinel = 0, t3EndSentinel = 0;
        
        int len1 = 0, len2 = 0, len3 = 0;

        int track1StartIndex = 0, track1EndIndex = 0;
        int track2StartIndex = 0, track2EndIndex = 0;
        int track3StartIndex = 0, track3EndIndex = 0;
        
        byte[] track1 = null;
        byte[] track2 = null;
        byte[] track3 = null;
        byte[] tempTrack1 = null;
        byte[] tempTrack2 = null;
        byte[] tempTrack3 = null;
        byte[] track1_encrypted = null;
        byte[] track2_encrypted = null;
        byte[] track3_encrypted = null;
        byte[] track1_hashed = null;
        byte[] track2_hashed = null;
        byte[] track3_hashed = null;
        byte[] DUKPT_serial_number = null;
        byte[] KSN = null;
        byte[] SessionID = null;

        String data_str = null;
        byte[] output = null;
        // b stays null unless some track produced output, so callers get null for an empty swipe
        // or for a frame that fails validation.
        Bundle b = null;
        // Check whether its unencrypted or encrypted data
        if (data[0] == STX) // encrypted
            EncryptionStatus = true;
        // Unencrypted Data
        if (!EncryptionStatus) {
            // Plain layout: bytes 3 to 5 hold the three track lengths and track data starts at
            // byte 9, in track order. When trackSeparator is non-zero, each track is followed by a
            // one-byte separator.
            Log.e(TAG, "Unencrypted Mode");

            // These status bytes are overwritten just below, so a track counts as present only
            // when its length byte is non-zero.
            t1_status = data[0];
            t2_status = data[1];
            t3_status = data[2];

            // Masking with 0xFF reads each length as 0 to 255 instead of a signed byte, so a
            // length byte of 0xC8 gives 200 rather than -56.
            len1 = data[3] & 0x0FF;
            len2 = data[4] & 0x0FF;
            len3 = data[5] & 0x0FF;

            if (len1 > 0)
                t1_status = 1;
            else
                t1_status = 0;

            if (len2 > 0)
                t2_status = 1;
            else
                t2_status = 0;

            if (len3 > 0)
                t3_status = 1;
            else
                t3_status = 0;

            // I should now be able to combine all the tracks
            if (len1 > 0 || len2 > 0 || len3 > 0) {
                // output holds the tracks back to back with no separators. It stays null when all
                // three lengths are zero; the copies below are then skipped because every status
                // is 0.
                output = new byte[len1 + len2 + len3];
            }

            // Example with trackSeparator 1, len1 10, len2 5, len3 0: track 1 is bytes 9 to 18,
            // curr moves to 20 past the separator, track 2 is bytes 20 to 24, and output is 15
            // bytes long. The +2 in the padding below leaves room for the separators after tracks
            // 1 and 2.
            int curr = 9; // The address of track data...
            // a truncated swipe: bytes that never arrived read as zeros, as copyOfRange gives them
            data = Arrays.copyOf(data, Math.max(data.length, curr + len1 + len2 + len3 + 2));
            track1 = null;
            track2 = null;
            track3 = null;

            if (t1_status == 1) {
                track1 = Arrays.copyOfRange(data, curr, curr + len1);
                // The offset into output is the sum of the earlier lengths, not curr, so separator
                // bytes never reach output.
                curr += len1 + ((trackSeparator == 0) ? 0 : 1);
                System.arraycopy(track1, 0, output, 0, len1);
            }
            if (t2_status == 1) {
                track2 = Arrays.copyOfRange(data, curr, curr + len2);
                curr += len2 + ((trackSeparator == 0) ? 0 : 1);
                System.arraycopy(track2, 0, output, len1, len2);
            }
            if (t3_status == 1) {
                track3 = Arrays.copyOfRange(data, curr, curr + len3);
                System.arraycopy(track3, 0, output, len1 + len2, len3);
            }
            
            if (output != null)
                total_len = output.length;

            // datalen includes the 9-byte header, so datalen - 9 is the count of track bytes
            // actually received. When it falls short of the summed lengths the mismatch is logged;
            // the missing bytes are already zeros from the padding above.
            if (total_len > datalen) {
                Log.e(TAG, "Error. Truncated MSR data received. Expected len: " + total_len + ". Received: " + (datalen - 9));
                total_len = datalen - 9;
            }
            if (output != null)
                data_str = new String(output);
        }
        // Encrypted Data
        else if (EncryptionStatus) {
            // Encrypted frame: STX, a two-byte little-endian payload length, the payload, then
            // LRC, checksum and ETX, so the whole frame is six bytes longer than the payload.
            Log.e(TAG, "Encrypted Mode");
            boolean IsCheckSumValidate = false;
            byte[] data_encypt;
            // Example: data[1] 0x20 and data[2] 0x01 give total_len 0x0120 = 288, so datalen
            // becomes 294. ETX is then expected at index 293, the LRC at 291 and the checksum at
            // 292.
            total_len = ((data[2] & 0x0FF) << 8) | (data[1] & 0x0FF);
            int received_len = datalen;
            // datalen is replaced by the length the frame declares, while received_len keeps the
            // caller's count, so a frame declaring more bytes than arrived is rejected below.
            datalen = total_len + 6;

            // minimum frame length check, and the whole frame must have been received
            if (datalen >= 11 && datalen <= received_len) {
                Log.e(TAG, "Data Length More than 11 !");
                // The payload is checksummed only when STX, ETX and the declared length all agree.
                if ((data[0] == STX) && (data[datalen - 1] == ETX)
                    && (total_len == (datalen - 6))) {
                    //calculate check sum of the received data
                    byte[] card_data = Arrays.copyOfRange(data, 3, datalen - 3);
                    // Both checks cover only the payload, indices 3 to datalen - 4; the three
                    // header bytes and the three trailer bytes are excluded.
                    byte card_data_lrc = calculateLRC(card_data);
                    byte card_data_checksum = calculateCheckSum(card_data);
                    if (card_data_lrc == data[datalen - 3] && card_data_checksum == data[datalen - 2]) {
                        Log.e(TAG, "CheckSum Passed ");
                        // check whether data length is greater than zero
                        len1 = data[5];
                        Log.e(TAG, "Check Track1 len1= " + len1);
                        len2 = data[6];
                        Log.e(TAG, "Check Track2 len2= " + len2);
                        len3 = data[7];
                        Log.e(TAG, "Check Track3 len3= " + len3);

                        if ((len1 > 0) || (len2 > 0) || (len3 > 0)) {
                            Log.e(TAG, "Track Data Length Check: Pass");
                            IsCheckSumValidate = true;
                        } else
                            Log.e(TAG,
                                  "Track Data Length Check: Failed");
                    } else
                        Log.e(TAG, "CheckSum Failed ");
                }
            }

            if (IsCheckSumValidate) {
                // From here offsets are absolute frame indices. Byte 3 is the card type, byte 4
                // the sampling and decode bits, bytes 5 to 7 the lengths, byte 8 the clear/masked
                // bits and byte 9 the encrypted, hashed, session ID and KSN bits; field data
                // starts at byte 10. data_str is first the whole frame, and the sentinel branch
                // replaces it with the extracted tracks.
                data_encypt = Arrays.copyOfRange(data, 0, datalen);
                data_str = new String(data_encypt);
                Log.e(TAG, "Checksum Passed");
                int Start_Index = 3;
                // The 0xFF mask is needed for the comparison with ENHANCED_ISO_ABA_MODE: byte 0x80
                // would otherwise read as -128 and never equal 0x80.
                int cardtype = data_encypt[Start_Index] & 0x0FF;
                // Each flag is isolated by masking one bit and shifting it down to 0 or 1. For
                // example, a byte of 0x2D (binary 101101) gives t1_sampling 1, t2_sampling 0,
                // t3_sampling 1, t1_decode 1, t2_decode 0 and t3_decode 1.
                t1_sampling = data_encypt[Start_Index + 1] & 0x01; // Reads the Sampling info from Bit 1
                t2_sampling = (data_encypt[Start_Index + 1] & 0x02) >> 1; // Reads the Sampling info from Bit 2
                t3_sampling = (data_encypt[Start_Index + 1] & 0x04) >> 2; // Reads the Sampling info from Bit 3
                t1_decode = (data_encypt[Start_Index + 1] & 0x08) >> 3; // Reads the Decoding info from Bit 4
                t2_decode = (data_encypt[Start_Index + 1] & 0x10) >> 4; // Reads the Decoding info from Bit 5
                t3_decode = (data_encypt[Start_Index + 1] & 0x20) >> 5; // Reads the Decoding info from Bit 6
                len1 = data_encypt[Start_Index + 2];
                len2 = data_encypt[Start_Index + 3];
                len3 = data_encypt[Start_Index + 4];

                //check whether track 1, 2 ,3 is clear or masked data
                t1_clear_masked_status = data_encypt[Start_Index + 5] & 0x01; // Reads the Clear/Masked Data from Bit 1
                t2_clear_masked_status = (data_encypt[Start_Index + 5] & 0x02) >> 1; // Reads the Clear/Masked Data from Bit 2
                t3_clear_masked_status = (data_encypt[Start_Index + 5] & 0x04) >> 2; // Reads the Clear/Masked Data from Bit 3

                // check whether track 1, 2 ,3 encryted or not
                t1_encrypted_status = data_encypt[Start_Index + 6] & 0x01; // Reads the Encryption status from Bit 1                  	
                t2_encrypted_status = (data_encypt[Start_Index + 6] & 0x02) >> 1; // Reads the Encryption status from Bit 2
                t3_encrypted_status = (data_encypt[Start_Index + 6] & 0x04) >> 2; // Reads the Encryption status from Bit 3
                // Bits 3 to 5 flag the 20-byte hashes, and bits 6 and 7 the session ID and KSN.
                // These flags are only acted on in the enhanced ISO/ABA branch.
                t1_hashed_status = (data_encypt[Start_Index + 6] & 0x08) >> 3; // Reads the Hashed status from Bit 4
                t2_hashed_status = (data_encypt[Start_Index + 6] & 0x10) >> 4; // Reads the Hashed status from Bit 5
                t3_hashed_status = (data_encypt[Start_Index + 6] & 0x20) >> 5; // Reads the Hashed status from Bit 6
                enhanced_mode_sessionID = (data_encypt[Start_Index + 6] & 0x40) >> 6; // Reads the EnhancedModeSessionIDStatus from Bit 7
                enhanced_mode_KSN_Status = (data_encypt[Start_Index + 6] & 0x80) >> 7; // Reads the EnhancedModeKSNID from Bit 8

                //set current index
                int curr = 10;
                // Enhanced ISO/ABA layout: fields follow one another from byte 10 in a fixed
                // order. The order is clear tracks 1 to 3, encrypted tracks 1 to 3, session ID,
                // hashed tracks 1 to 3, then KSN, each present only when its flag bit is set. curr
                // advances past each field, and each has its own try block so an exception is
                // logged and parsing goes on. Output for this card type is the entire validated
                // frame.
                if (cardtype == ENHANCED_ISO_ABA_MODE) {
                    try {
                        //check for clear/masked data
                        if (t1_clear_masked_status == 1) {
                            // Start_Index + 7 equals the starting curr of 10, so track 1 begins
                            // right after the flag bytes.
                            track1 = Arrays.copyOfRange(data_encypt, Start_Index + 7, Start_Index + 7 + len1);
                            // set current index
                            curr += len1;
                            //set track1 status
                            t1_status = 1;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in clear/masked Track-1 data!!");
                        e.printStackTrace();
                    }

                    try {
                        if (t2_clear_masked_status == 1) {
                            // Track 2 starts wherever track 1 ended, or at byte 10 when track 1 is
                            // absent.
                            track2 = Arrays.copyOfRange(data_encypt, curr, curr + len2);
                            curr += len2;

                            t2_status = 1;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in clear/masked Track-2 data!!");
                        e.printStackTrace();
                    }

                    try {
                        if (t3_clear_masked_status == 1) {
                            track3 = Arrays.copyOfRange(data_encypt, curr, curr + len3);
                            curr += len3;

                            t3_status = 1;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in clear/masked Track-3 data!!");
                        e.printStackTrace();
                    }

                    // Encrypted data fills whole 8-byte blocks, so the length is rounded up; for
                    // example len1 37 becomes (37 / 8 + 1) * 8 = 40. A length that is already a
                    // multiple of 8 is kept.
                    try {
                        //check track 1  is encrypted 
                        if (t1_encrypted_status != 0) {
                            // pad sensitive data to mutiples of 8s
                            if (len1 % 8 != 0)
                                len1 = (len1 / 8 + 1) * 8;
                            //get encrypted track 1 value
                            track1_encrypted = Arrays.copyOfRange(data_encypt, curr, curr + len1);
                            // increase the current index value
                            curr += len1;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in encrypted Track-1 data!!");
                        e.printStackTrace();
                    }

                    try {
                        //check track 2  is encrypted 
                        if (t2_encrypted_status != 0) {
                            // pad sensitive data to mutiples of 8s
                            if (len2 % 8 != 0)
                                len2 = (len2 / 8 + 1) * 8;
                            //get encrypted track 2 value
                            track2_encrypted = Arrays.copyOfRange(data_encypt, curr, curr + len2);
                            // increase the current index value
                            curr += len2;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in encrypted Track-2 data!!");
                        e.printStackTrace();
                    }

                    try {
                        //check track 3  is encrypted 
                        if (t3_encrypted_status != 0) {
                            // pad sensitive data to mutiples of 8s
                            if (len3 % 8 != 0)
                                len3 = (len3 / 8 + 1) * 8;
                            //get the encrypted track 3 value
                            track3_encrypted = Arrays.copyOfRange(data_encypt, curr, curr + len3);
                            // increase the current index value
                            curr += len3;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in encrypted Track-3 data!!");
                        e.printStackTrace();
                    }

                    // The session ID is consumed before the hashed tracks, so the offsets of all
                    // three hashes depend on this flag.
                    try {
                        //check session id
                        if (enhanced_mode_sessionID != 0) {
                            //get session ID
                            SessionID = Arrays.copyOfRange(data_encypt, curr, curr + SESSION_ID_OFFSET);
                            // increase the current index value
                            curr += SESSION_ID_OFFSET;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in session ID!!");
                        e.printStackTrace();
                    }

                    try {
                        //check for track 1 is hashed 
                        if (t1_hashed_status != 0) {
                            //get the hashed track 1 value
                            track1_hashed = Arrays.copyOfRange(data_encypt, curr, curr + HASHED_OFFSET);
                            // increase the current index value
                            curr += HASHED_OFFSET;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in hashed Track-1 data!!");
                        e.printStackTrace();
                    }

                    try {
                        //check for track 2 is hashed 
                        if (t2_hashed_status != 0) {
                            //get the hashed track 2 value
                            track2_hashed = Arrays.copyOfRange(data_encypt, curr, curr + HASHED_OFFSET);
                            // increase the current index value
                            curr += HASHED_OFFSET;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in hashed Track-2 data!!");
                        e.printStackTrace();
                    }
                    try {
                        //check for track 3 is hashed 
                        if (t3_hashed_status != 0) {
                            //get the hashed track 3 value
                            track3_hashed = Arrays.copyOfRange(data_encypt, curr, curr + HASHED_OFFSET);
                            // increase the current index value
                            curr += HASHED_OFFSET;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The KSN is the last field, after all hashes, so its offset depends on every
                    // earlier flag.
                    try {
                        //check KSN status
                        if (enhanced_mode_KSN_Status != 0) {
                            //get KSN
                            KSN = Arrays.copyOfRange(data_encypt, curr, curr + KSN_OFFSET);
                            // increase the current index value
                            curr += KSN_OFFSET;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in KSN data!!");
                        e.printStackTrace();
                    }

                    // set the output data
                    output = Arrays.copyOfRange(data, 0, datalen);
                } else // other card types: extract tracks between their sentinels
                {

                    // Other card types: each clear/masked track is sliced by its declared length,
                    // then trimmed to the span from the first start sentinel through the first end
                    // sentinel. The trimmed length replaces the declared one. Encrypted, hashed,
                    // session and KSN fields are not read for these card types.
                    try {
                        //check track 1 status
                        if (t1_clear_masked_status == 1) {
                            // get track1 data regardless of STX and ETX
                            tempTrack1 = Arrays.copyOfRange(data_encypt, curr, curr + len1);
                            // increase the current index value
                            curr += len1;
                            // find start sentinel and end sentinel of the track 1 data
                            track1StartIndex = FindDataInArray(tempTrack1, 0, T1StartSentinelValue);
                            // Example: tempTrack1 holding 0x00, 0x25, 0x41, 0x3F, 0x00 gives start
                            // 1 and end 3, so track1 is three bytes and len1 becomes 3. If either
                            // sentinel is missing, len1 is zeroed and the track is left out of
                            // output.
                            track1EndIndex = FindDataInArray(tempTrack1, 0, T1EndSentinelValue);

                            //check for presence of start sentinel and end sentinel of the track 1 data
                            if (track1StartIndex >= 0 && track1EndIndex >= 0) {
                                //get track 1 data 
                                track1 = Arrays.copyOfRange(tempTrack1, track1StartIndex, track1EndIndex + 1);
                                len1 = track1.length;
                                t1_status = 1;
                            } else {
                                len1 = 0;
                                t1_status = 0;
                            }
                        } else {
                            // A track whose clear/masked bit is not set adds nothing, so its
                            // length is zeroed before output is sized.
                            len1 = 0;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in clear/masked Track-1 data!!");
                        e.printStackTrace();
                    }

                    try {
                        if (t2_clear_masked_status == 1) {
                            tempTrack2 = Arrays.copyOfRange(data_encypt, curr, curr + len2);
                            curr += len2;

                            track2StartIndex = FindDataInArray(tempTrack2, 0, T2StartSentinelValue);
                            track2EndIndex = FindDataInArray(tempTrack2, 0, T2EndSentinelValue);

                            if (track2StartIndex >= 0 && track2EndIndex >= 0) {
                                track2 = Arrays.copyOfRange(tempTrack2, track2StartIndex, track2EndIndex + 1);
                                len2 = track2.length;
                                t2_status = 1;
                            } else {
                                len2 = 0;
                                t2_status = 0;
                            }
                        } else {
                            len2 = 0;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in clear/masked Track-2 data!!");
                        e.printStackTrace();
                    }

                    try {
                        if (t3_clear_masked_status == 1) {
                            tempTrack3 = Arrays.copyOfRange(data_encypt, curr, curr + len3);
                            curr += len3;

                            track3StartIndex = FindDataInArray(tempTrack3, 0, T3StartSentinelValue);

                            // Track 3 falls back to the AAMVA start sentinel only when the other
                            // start sentinel is not found.
                            if (track3StartIndex < 0) {
                                track3StartIndex = FindDataInArray(tempTrack3, 0, T3AAMVStartSentinelValue);
                            }
                            track3EndIndex = FindDataInArray(tempTrack3, 0, T3EndSentinelValue);

                            if (track3StartIndex >= 0 && track3EndIndex >= 0) {
                                track3 = Arrays.copyOfRange(tempTrack3, track3StartIndex, track3EndIndex + 1);
                                len3 = track3.length;
                                t3_status = 1;
                            } else {
                                t3_status = 0;
                                len3 = 0;
                            }
                        } else {
                            len3 = 0;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in clear/masked Track-3 data!!");
                        e.printStackTrace();
                    }

                    // output is sized from the trimmed lengths and stays null when no track
                    // survived, which makes the method return null.
                    if (len1 > 0 || len2 > 0 || len3 > 0) {
                        output = new byte[len1 + len2 + len3];
                    }

                    // Each track is copied at the offset given by the earlier trimmed lengths, so
                    // the tracks sit back to back in output.
                    if (t1_status == 1) {
                        System.arraycopy(track1, 0, output, 0, len1);
                    }
                    if (t2_status == 1) {
                        System.arraycopy(track2, 0, output, len1, len2);
                    }
                    if (t3_status == 1) {
                        System.arraycopy(track3, 0, output, len1 + len2, len3);
                    }

                    if (output != null)
                        total_len = output.length;
                    data_str = (output != null) ? new String(output) : null;
                }
            }
        }
        // Every key is stored even when its value is null or 0, so a reader gets null or 0 for any
        // absent track, encryption field, hash, KSN or session ID.
        if (output != null) {
            b = new Bundle();
            b.putString(DATA_STRING_TAG, data_str);
            b.putByteArray(DATA_TAG, output);
            b.putByteArray(MSR.TRACK1_TAG, track1);
            b.putByteArray(MSR.TRACK2_TAG, track2);
            b.putByteArray(MSR.TRACK3_TAG, track3);
            b.putInt(MSR.TRACK1_STATUS_TAG, t1_status);
            b.putInt(MSR.TRACK2_STATUS_TAG, t2_status);
            b.putInt(MSR.TRACK3_STATUS_TAG, t3_status);

            b.putByteArray(MSR.TRACK1_ENCRYPTED_TAG, track1_encrypted);
            b.putByteArray(MSR.TRACK2_ENCRYPTED_TAG, track2_encrypted);
            b.putByteArray(MSR.TRACK3_ENCRYPTED_TAG, track3_encrypted);
            b.putInt(MSR.TRACK1_ENCRYPTED_STATUS_TAG, t1_encrypted_status);
            b.putInt(MSR.TRACK2_ENCRYPTED_STATUS_TAG, t2_encrypted_status);
            b.putInt(MSR.TRACK3_ENCRYPTED_STATUS_TAG, t3_encrypted_status);
            b.putByteArray(MSR.TRACK1_HASHED_TAG, track1_hashed);
            b.putByteArray(MSR.TRACK2_HASHED_TAG, track2_hashed);
            b.putByteArray(MSR.TRACK3_HASHED_TAG, track3_hashed);
            b.putByteArray(MSR.KSN_NUMBER_TAG, KSN);
            b.putByteArray(MSR.SESSION_ID_TAG, SessionID);
        }

        return b;
    }

    /**
     * Formats the first length bytes as lowercase hex, each followed by a space; for example 0x0A,
     * 0xFF with length 2 gives "a ff ". Masking with 0xFF prints 0xFF as ff rather than ffffffff.
     * A null array gives a single space, and length must not exceed arr.length.
     */
    private static String convert(byte[] arr, int length) {
        if (arr == null)
            return " ";

        String str = "";
        for (int i = 0; i < length; i++) {
            str += Integer.toHexString(arr[i] & 0x0FF) + " ";
        }
        return str;
    }

    /**
     * Formats the whole array. It reads arr.length first, so a null array throws here instead of
     * giving the single space the two-argument form returns.
     */
    private static String convert(byte[] arr) {
        return convert(arr, arr.length);
    }

    /**
     * Functions to find the specified character
     * 
     * @param isoData
     * @param startPosition
     * @param searchData
     * @return returs the index, or -1 if not found
     */
    private static int FindDataInArray(byte[] isoData, int startPosition, int searchData) {
        int counter;
        boolean isDataFound = false;

        int foundPosition = -1;

        // Returns -1 at once for a null array, a negative start, or a start at or past the end.
        if (isoData == null || startPosition < 0) {
            return foundPosition;
        }

        if (startPosition < isoData.length) {
            foundPosition = startPosition;
        } else {
            return foundPosition;
        }

        // Linear scan for the first match at or after startPosition; for example, searching 0x3F
        // in 0x25, 0x41, 0x3F from 0 returns 2. The byte is sign-extended before comparing, so a
        // searchData of 0x80 or more never matches; every sentinel used here is below 0x80.
        for (counter = startPosition; counter < isoData.length; counter++) {
            if (isoData[counter] == searchData) {
                isDataFound = true;
                break;
            }
        }

        // counter holds a valid index only when the loop broke on a match, so the not-found case
        // must return before it is used.
        if (!isDataFound) {
            return -1;
        }

        foundPosition = counter;

        return foundPosition;
    }

    /**
     * Longitudinal redundancy check: XOR of all bytes, 0 for an empty array; for example 0x01,
     * 0x03 and 0x04 give 0x06.
     */
    private static byte calculateLRC(byte[] data) {
        byte checksum = 0;
        for (int i = 0; i < data.length; i++) {
            checksum ^= data[i];
        }
        return checksum;
    }

    /**
     * Additive checksum: the compound += on a byte wraps the sum modulo 256, so 0xF0 plus 0x20
     * gives 0x10; an empty array gives 0.
     */
    private static byte calculateCheckSum(byte[] data) {
        byte checksum = 0;
        for (int i = 0; i < data.length; i++) {
            checksum += data[i];
        }
        return checksum;
    }
}
