/*
 * Builds XML request bodies for device settings by filling fixed templates with String.format and
 * plain concatenation, with one static method per settings object such as IRCUT,
 * STREAMS.StreamConfig, MOVE, IMAGE or MOSAIC. Each method reads public fields or getters from its
 * argument and substitutes them by position, so the template placeholders and the argument order
 * must stay in step. Values are inserted with %s, so a null field prints as the text null and an
 * empty string leaves an empty element. Some methods join several separately formatted pieces,
 * loop over region lists, or choose an element by a type code or a null check.
 */
package com.megvii.cubelive.model.xmlconfig;

import com.megvii.cubelive.bean.DevLinkCtrlChooseInfo;
import com.megvii.cubelive.model.MOSAIC;

public class PutXMLString {

    /**
     * Starts with an XML declaration and puts a namespace on Pictures; Mode, DayStartTime and
     * DayEndTime fill the three elements in that order, so Mode lands in LightFillingMode.
     */
    public static String getIrcutXML(IRCUT mIRCUT){
        return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"+
                "<Pictures Version=\"1.0\" xmlns=\"http://www.devicecloud.example/ver10/XMLSchema\">\n"+
                "<LightFillingMode>%1$s</LightFillingMode>\n" +
                "<DayStartTime>%2$s</DayStartTime>\n" +
                "<DayEndTime>%3$s</DayEndTime>\n" +
                "</Pictures>",
                mIRCUT.Mode, mIRCUT.DayStartTime, mIRCUT.DayEndTime);
    }

    /**
     * Arguments 1 and 2 go to the FTP block and 3 and 4 to the SD block; both blocks use the same
     * child element names, so swapping the pairs would quietly set the other target.
     */
    public static String getCaptureXml(CAPTURE mCAPTURE){
        return String.format("<TimedCaptureConfig Version=\"1.0\">\n" +
                "<TimedCaptureFTP Version=\"1.0\">\n" +
                "<Enable>%1$s</Enable>\n" +
                "<TimeInterval>%2$s</TimeInterval>\n" +
                "</TimedCaptureFTP>\n" +
                "<TimedCaptureSD Version=\"1.0\">\n" +
                "<Enable>%3$s</Enable>\n" +
                "<TimeInterval>%4$s</TimeInterval>\n" +
                "</TimedCaptureSD>\n" +
                "</TimedCaptureConfig>",
                mCAPTURE.TimedCaptureFTP_Enable, mCAPTURE.TimedCaptureFTP_TimeInterval,
                mCAPTURE.TimedCaptureSD_Enable, mCAPTURE.TimedCaptureSD_TimeInterval);
    }

    /**
     * No XML declaration here; the four AUDIO fields fill input method, codec, input volume and
     * output volume by position.
     */
    public static String getAudio(AUDIO mAUDIO){
         return String.format("<AudioStream Version=\"1.0\">\n" +
                "<AudioInMethod>%1$s</AudioInMethod>\n" +
                "<AudioInCodec>%2$s</AudioInCodec>\n" +
                "<AudioInVolume>%3$s</AudioInVolume>\n" +
                 "<AudioOutVolume>%4$s</AudioOutVolume>\n" +
                "</AudioStream>",
                 mAUDIO.AudioInMethod, mAUDIO.AudioInCodec, mAUDIO.AudioInVolume, mAUDIO.AudioOutVolume);
    }

    /**
     * Takes an ALARM_AUDIO rather than an AUDIO and, unlike getAudio, starts with an XML
     * declaration; Enable, Type, Delay and Volume map to %1$s through %4$s.
     */
    public static String getAudioXML(ALARM_AUDIO info){
        return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                "<AudioAlarm Version=\"1.0\">\n" +
                "<Enable>%1$s</Enable>\n" +
                "<Type>%2$s</Type>\n" +
                "<Delay>%3$s</Delay>\n" +
                "<Volume>%4$s</Volume>\n" +
                "</AudioAlarm>",
                info.Enable, info.Type, info.Delay, info.Volume);

    }

    /**
     * Eleven positional arguments, from ID at %1$s to Transport_RTSPURI at %11$s inside the nested
     * Transport element; inserting a new element means renumbering every later placeholder and the
     * argument list together.
     */
    public static String getStreamXml(STREAMS.StreamConfig streamConfig){
        return  String.format("<StreamConfig Version=\"1.0\">\n" +
                "<ID>%1$s</ID>\n" +
                "<StreamType>%2$s</StreamType>\n" +
                "<VideoCodecType>%3$s</VideoCodecType>\n" +
                "<ResolutionWidth>%4$s</ResolutionWidth>\n" +
                "<ResolutionHeigth>%5$s</ResolutionHeigth>\n" +
                "<FrameRate>%6$s</FrameRate>\n" +
                "<BitrateType>%7$s</BitrateType>\n" +
                "<Bitrate>%8$s</Bitrate>\n" +
                "<FixedQuality>%9$s</FixedQuality>\n" +
                "<keyFrameInterval>%10$s</keyFrameInterval>\n" +
                "<Transport Version=\"1.0\">\n" +
                "<RTSPURI>%11$s</RTSPURI>\n" +
                "</Transport>\n" +
                "</StreamConfig>",
                streamConfig.ID, streamConfig.StreamType, streamConfig.VideoCodecType,
                streamConfig.ResolutionWidth, streamConfig.ResolutionHeigth, streamConfig.FrameRate,
                streamConfig.BitrateType, streamConfig.Bitrate, streamConfig.FixedQuality,
                streamConfig.keyFrameInterval, streamConfig.Transport_RTSPURI);
    }

    /**
     * Four NTP values in the order Enable, ServerName, TimeZone, TimeSyncInterval.
     */
    public static String getTimeNTPXml(TIME_NTP info){
        return String.format("<NTP Version=\"1.0\">\n" +
                "<Enable>%1$s</Enable>\n" +
                "<ServerName>%2$s</ServerName>\n" +
                "<TimeZone>%3$s</TimeZone>\n" +
                "<TimeSyncInterval>%4$s</TimeSyncInterval>\n" +
                "</NTP>",
                info.Enable, info.ServerName, info.TimeZone, info.TimeSyncInterval);
    }

    /**
     * Seven DST values; both the date-mode and the week-mode start and stop pairs are always
     * written, whatever Mode holds.
     */
    public static String getTimeDSTXml(DST info){
        return String.format("<DST Version=\"1.0\">\n" +
                "<Enable>%1$s</Enable>\n" +
                "<Mode>%2$s</Mode>\n" +
                "<TimeDifference>%3$s</TimeDifference>\n" +
                "<DateModeStart>%4$s</DateModeStart>\n" +
                "<DateModeStop>%5$s</DateModeStop>\n" +
                "<WeekModeStart>%6$s</WeekModeStart>\n" +
                "<WeekModeStop>%7$s</WeekModeStop>\n" +
                "</DST>",
                info.Enable, info.Mode, info.TimeDifference, info.DateModeStart, info.DateModeStop,
                info.WeekModeStart, info.WeekModeStop);
    }

    /**
     * Three values; SystemTime is inserted exactly as given, with no date conversion here.
     */
    public static String getTimeXml(TIME mTime){
        return String.format("<Time Version=\"1.0\">\n" +
                "<DateTimeFormat>%1$s</DateTimeFormat>\n" +
                "<TimeFormat>%2$s</TimeFormat>\n"  +
                "<SystemTime>%3$s</SystemTime>\n" +
                "</Time>",
                mTime.DateTimeFormat, mTime.TimeFormat, mTime.SystemTime);
    }

    /**
     * type picks which trigger element wraps the same NotifyAMS, BeepAlert, FullScreen and Mail
     * body: 0 gives TriggerHddError, 1 gives TriggerIilegalAccess, 2 gives TriggerBrokenline, and
     * any other value, for example 3 or -1, gives TriggerHddFull. Only the three EXCEPTION fields
     * that match the chosen type are read, and FullScreen is always written as false.
     */
    public static String getExceptionXml(EXCEPTION mEXCEPTION,int type){
        if(type == 0){//硬盘错误告警
            // The opening tag name is concatenated before the formatted text, and that text
            // supplies the Version attribute and the closing angle bracket, so the tag is complete
            // only once both pieces are joined.
            return "<exception Version='1.0'><TriggerHddError"+
                    String.format(" Version=\"1.0\">\n" +
                    "<NotifyAMS Version=\"1.0\">\n" +
                    "    <Enable>%1$s</Enable>\n" +
                    "</NotifyAMS>\n" +
                    "<BeepAlert Version=\"1.0\">\n" +
                    "    <Enable>%2$s</Enable>\n" +
                    "</BeepAlert>\n" +
                    "<FullScreen Version='1.0'><Enable>false</Enable></FullScreen>" +
                    "<Mail Version=\"1.0\">\n" +
                    "    <Enable>%3$s</Enable>\n" +
                    "</Mail>\n",
                    mEXCEPTION.HddError_Notify, mEXCEPTION.HddError_BeepAlert, mEXCEPTION.HddError_Mail)+
                    "</TriggerHddError></exception>";
        }else if(type == 1){//非法访问告警
            return "<exception Version='1.0'><TriggerIilegalAccess"+
                    String.format(" Version=\"1.0\">\n" +
                    "<NotifyAMS Version=\"1.0\">\n" +
                    "    <Enable>%1$s</Enable>\n" +
                    "</NotifyAMS>\n" +
                    "<BeepAlert Version=\"1.0\">\n" +
                    "    <Enable>%2$s</Enable>\n" +
                    "</BeepAlert>\n" +
                    "<FullScreen Version='1.0'><Enable>false</Enable></FullScreen>" +
                    "<Mail Version=\"1.0\">\n" +
                    "    <Enable>%3$s</Enable>\n" +
                    "</Mail>\n",
                    mEXCEPTION.IilegalAccess_Notify, mEXCEPTION.IilegalAccess_BeepAlert, mEXCEPTION.IilegalAccess_Mail)+
                    "</TriggerIilegalAccess></exception>";
        }else if(type == 2){//断线告警
            return "<exception Version='1.0'><TriggerBrokenline"+
                    String.format(" Version=\"1.0\">\n" +
                    "<NotifyAMS Version=\"1.0\">\n" +
                    "    <Enable>%1$s</Enable>\n" +
                    "</NotifyAMS>\n" +
                    "<BeepAlert Version=\"1.0\">\n" +
                    "    <Enable>%2$s</Enable>\n" +
                    "</BeepAlert>\n" +
                    "<FullScreen Version='1.0'><Enable>false</Enable></FullScreen>" +
                    "<Mail Version=\"1.0\">\n" +
                    "    <Enable>%3$s</Enable>\n" +
                    "</Mail>\n",
                    mEXCEPTION.Brokenline_Notify, mEXCEPTION.Brokenline_BeepAlert, mEXCEPTION.Brokenline_Mail)+
                    "</TriggerBrokenline></exception>";
        }else{//高硬盘使用告警
            // Catch-all branch: every type outside 0 to 2 lands here.
            return "<exception Version='1.0'><TriggerHddFull" +
                    String.format(" Version=\"1.0\">\n" +
                    "<NotifyAMS Version=\"1.0\">\n" +
                    "    <Enable>%1$s</Enable>\n" +
                    "</NotifyAMS>\n" +
                    "<BeepAlert Version=\"1.0\">\n" +
                    "    <Enable>%2$s</Enable>\n" +
                    "</BeepAlert>\n" +
                    "<FullScreen Version='1.0'><Enable>false</Enable></FullScreen>" +
                    "<Mail Version=\"1.0\">\n" +
                    "    <Enable>%3$s</Enable>\n" +
                    "</Mail>\n",
                    mEXCEPTION.HddFull_Notify, mEXCEPTION.HddFull_BeepAlert, mEXCEPTION.HddFull_Mail) +
                    "</TriggerHddFull></exception>";
        }


    }



    /**
     * Builds a full Motion body in three separately formatted parts: the trigger actions, a fixed
     * disabled PTZ block, then the schedule. NotifyAMS, BeepAlert and FullScreen are written with
     * empty Enable elements, and both mask elements are empty.
     */
    public  static String getAlarmMoveXml(MOVE mMOVE){
        String str = "<Motion Version=\"1.0\">\n" +
                "<Enable>%1$s</Enable>\n" +
                "<Senstive>%2$s</Senstive>\n" +
                "<Trigger Version=\"1.0\">\n" +
                "<NotifyAMS Version=\"1.0\">\n" +
                "<Enable/>\n" +
                "</NotifyAMS>\n" +
                "<BeepAlert Version=\"1.0\">\n" +
                "<Enable/> \n" +
                "</BeepAlert>\n" +
                "<FullScreen Version=\"1.0\">\n" +
                "<Enable/>\n" +
                "</FullScreen>" +
                "<Mail Version=\"1.0\">\n" +
                "<Enable>%3$s</Enable>\n" +
                "</Mail>\n" +
                "<Ftp Version=\"1.0\">\n" +
                "<Enable>%4$s</Enable>\n" +
                "</Ftp>\n" +

                "<Push Version=\"1.0\">\n" +
                "<Enable>%5$s</Enable>\n" +
                "</Push>\n" +

                "<Snapshot Version=\"1.0\">\n" +
                "<Enable>%6$s</Enable>\n" +
                "<SnapshotMask/>"+
                "</Snapshot>\n" +
                "<Record Version=\"1.0\">\n" +
                "<Enable>%7$s</Enable>\n" +
                "<RecordMask/>"+
                "</Record>\n";
        // Appended without formatting, so it holds no placeholders; PTZ is always disabled, with
        // one empty action.
        String ptzStr = "<PTZ Version=\"1.0\">  \n" +
                "<Enable>false</Enable>\n" +
                "<PTZActionList Version=\"1.0\">\n" +
                "<PTZAction Version=\"1.0\">\n" +
                "<ChannelID/>\n" +
                "<ActionName/>\n" +
                "<ActionNum/>\n" +
                "</PTZAction>\n" +
                "</PTZActionList>\n" +
                "</PTZ>";
        // Opens by closing the Trigger element begun in str, so it must come after the trigger and
        // PTZ parts. Its placeholders restart at %1$s because it is formatted in its own call:
        // allday goes to %1$s and timeBlock_0 to timeBlock_6 go to %2$s through %8$s.
        String scheduleStr = "</Trigger>\n" +
                "<Schedule Version=\"1.0\">\n" +
                "   <AllDay>%1$s</AllDay>\n" +
                "   <TimeBlockList Version=\"1.0\">\n" +
                "       <TimeBlock_0>%2$s</TimeBlock_0>\n" +
                "       <TimeBlock_1>%3$s</TimeBlock_1>\n" +
                "       <TimeBlock_2>%4$s</TimeBlock_2>\n" +
                "       <TimeBlock_3>%5$s</TimeBlock_3>\n" +
                "       <TimeBlock_4>%6$s</TimeBlock_4>\n" +
                "       <TimeBlock_5>%7$s</TimeBlock_5>\n" +
                "       <TimeBlock_6>%8$s</TimeBlock_6>\n" +
                "   </TimeBlockList>\n" +
                "</Schedule>\n";
        // The pieces are joined in the order trigger, PTZ, schedule, then an empty
        // MotionRegionList; the regionList field of MOVE is not read here.
        String format =String.format(str,
                mMOVE.enable,mMOVE.senstive,mMOVE.mail,mMOVE.ftp,
                mMOVE.push,mMOVE.snapshot,
                mMOVE.record)
                +ptzStr
                +String.format(scheduleStr,mMOVE.allday,
                mMOVE.timeBlock_0,mMOVE.timeBlock_1,mMOVE.timeBlock_2,
                mMOVE.timeBlock_3,mMOVE.timeBlock_4,mMOVE.timeBlock_5,mMOVE.timeBlock_6)
                +"<MotionRegionList Version=\"1.0\">\n"
                +"</MotionRegionList>";

        return format +"</Motion>";
    }


    /**
     * Builds a different Motion body with a shorter trigger: only Mail, Ftp, Snapshot and Record
     * plus an optional Push, with no PTZ block, no MotionRegionList, and both masks fixed to 1.
     */
    public  static String getAlarmMoveShortTriggerXml(MOVE mMOVE){
        StringBuffer regionBuffer =new StringBuffer();
        if(mMOVE.regionList != null && mMOVE.regionList.size() >0){
            for(int i=0;i<mMOVE.regionList.size();i++){
                MOVE.Region mRegion = mMOVE.regionList.get(i);

                String mIn ="   <Region Version=\"1.0\">\n" +
                        "   <ID>%1$s</ID>\n" +
                        "   <TopLeftX>%2$s</TopLeftX>\n" +
                        "   <TopLeftY>%3$s</TopLeftY>\n" +
                        "   <BottomRightX>%4$s</BottomRightX>\n" +
                        "   <BottomRightY>%5$s</BottomRightY>\n" +
                        "   </Region>\n";
                String strs =String.format(mIn,mRegion.ID,mRegion.TopLeftX,
                        mRegion.TopLeftY,mRegion.BottomRightX,mRegion.BottomRightY);
                regionBuffer.append(strs);
            }
        }


        String pushStr ="";
        // Push is emitted only when the push field is non-null and non-empty; for null or an empty
        // string, pushStr stays empty and no Push element appears.
        if(mMOVE.push != null && mMOVE.push.length()>0){
             pushStr = "<Push Version=\"1.0\">\n" +
                    "   <Enable>%1$s</Enable>\n" +
                    "   </Push>\n";
            pushStr =String.format(pushStr,mMOVE.push);
        }

        String str = "<Motion Version=\"1.0\">\n" +
                "<Enable>%1$s</Enable>\n" +
                "<Senstive>%2$s</Senstive>\n" +
                "<Trigger Version=\"1.0\">\n" +
                "   <Mail Version=\"1.0\">\n" +
                "   <Enable>%3$s</Enable>\n" +
                "   </Mail>\n" +
                "   <Ftp Version=\"1.0\">\n" +
                "   <Enable>%4$s</Enable>\n" +
                "   </Ftp>\n" +
                "   <Snapshot Version=\"1.0\">\n" +
                "   <Enable>%5$s</Enable>\n" +
                "<SnapshotMask>1</SnapshotMask>"+
                "   </Snapshot>\n" +
                "   <Record Version=\"1.0\">\n" +
                "   <Enable>%6$s</Enable>\n" +
                "<RecordMask>1</RecordMask>"+
                "   </Record>\n";

        // pushStr is appended after Record and before scheduleStr, which opens with the Trigger
        // closing tag, so Push stays inside Trigger. The six arguments here fill %1$s to %6$s;
        // push is not among them because its own template was already formatted.
        String format =String.format(str,
                mMOVE.enable,mMOVE.senstive,mMOVE.mail,mMOVE.ftp,
                mMOVE.snapshot,
                mMOVE.record)
                +pushStr;
        // Same schedule template as in getAlarmMoveXml, formatted separately so its numbering
        // restarts at %1$s.
        String scheduleStr = "</Trigger>\n" +
                "<Schedule Version=\"1.0\">\n" +
                "   <AllDay>%1$s</AllDay>\n" +
                "   <TimeBlockList Version=\"1.0\">\n" +
                "       <TimeBlock_0>%2$s</TimeBlock_0>\n" +
                "       <TimeBlock_1>%3$s</TimeBlock_1>\n" +
                "       <TimeBlock_2>%4$s</TimeBlock_2>\n" +
                "       <TimeBlock_3>%5$s</TimeBlock_3>\n" +
                "       <TimeBlock_4>%6$s</TimeBlock_4>\n" +
                "       <TimeBlock_5>%7$s</TimeBlock_5>\n" +
                "       <TimeBlock_6>%8$s</TimeBlock_6>\n" +
                "   </TimeBlockList>\n" +
                "</Schedule>\n";
        String format2 =format+String.format(scheduleStr,mMOVE.allday,
                mMOVE.timeBlock_0,mMOVE.timeBlock_1,mMOVE.timeBlock_2,
                mMOVE.timeBlock_3,mMOVE.timeBlock_4,mMOVE.timeBlock_5,mMOVE.timeBlock_6);

        return format2+"</Motion>";
    }


    /**
     * Twelve values, with each RegionX_k taking placeholder k+1, for example RegionX_9 from %10$s
     * and RegionX_11 from %12$s; the argument list must stay in RegionX_0 to RegionX_11 order.
     */
    public static String  getMove_RegionsXml(MOVE_REGIONSV2 mMOVE_REGIONSV2){
        String str = "<MotionRegionListV2>\n" +
                "<RegionX_0>%1$s</RegionX_0>\n" +
                "<RegionX_1>%2$s</RegionX_1>\n" +
                "<RegionX_2>%3$s</RegionX_2>\n" +
                "<RegionX_3>%4$s</RegionX_3>\n" +
                "<RegionX_4>%5$s</RegionX_4>\n" +
                "<RegionX_5>%6$s</RegionX_5>\n" +
                "<RegionX_6>%7$s</RegionX_6>\n" +
                "<RegionX_7>%8$s</RegionX_7>\n" +
                "<RegionX_8>%9$s</RegionX_8>\n" +
                "<RegionX_9>%10$s</RegionX_9>\n" +
                "<RegionX_10>%11$s</RegionX_10>\n" +
                "<RegionX_11>%12$s</RegionX_11>\n"+
                "</MotionRegionListV2>\n";
        return String.format(str,
                mMOVE_REGIONSV2.RegionX_0,
                mMOVE_REGIONSV2.RegionX_1,
                mMOVE_REGIONSV2.RegionX_2,
                mMOVE_REGIONSV2.RegionX_3,
                mMOVE_REGIONSV2.RegionX_4,
                mMOVE_REGIONSV2.RegionX_5,
                mMOVE_REGIONSV2.RegionX_6,
                mMOVE_REGIONSV2.RegionX_7,
                mMOVE_REGIONSV2.RegionX_8,
                mMOVE_REGIONSV2.RegionX_9,
                mMOVE_REGIONSV2.RegionX_10,
                mMOVE_REGIONSV2.RegionX_11);
    }

    /**
     * StreamType and AllDay fill %1$s and %2$s, then TimeBlock_0 to TimeBlock_6 fill %3$s to %9$s.
     * RECORD_SCHEDULE fields default to empty strings, so unset blocks produce empty elements
     * rather than the text null.
     */
    public static String getRecordScheXml(RECORD_SCHEDULE mRECORD_SCHEDULE){
        String str = "<RecordSchedule Version=\"1.0\">\n" +
                "<StreamType>%1$s</StreamType>\n" +
                "<Schedule Version=\"1.0\">\n" +
                "<AllDay>%2$s</AllDay>\n" +
                "<TimeBlockList Version=\"1.0\">\n" +
                "<TimeBlock_0>%3$s</TimeBlock_0>\n" +
                "<TimeBlock_1>%4$s</TimeBlock_1>\n" +
                "<TimeBlock_2>%5$s</TimeBlock_2>\n" +
                "<TimeBlock_3>%6$s</TimeBlock_3>\n" +
                "<TimeBlock_4>%7$s</TimeBlock_4>\n" +
                "<TimeBlock_5>%8$s</TimeBlock_5>\n" +
                "<TimeBlock_6>%9$s</TimeBlock_6>\n"+
                "</TimeBlockList>\n" +
                "</Schedule>\n" +
                "</RecordSchedule>";
        return String.format(str,mRECORD_SCHEDULE.StreamType,mRECORD_SCHEDULE.AllDay,
                mRECORD_SCHEDULE.TimeBlock_0,mRECORD_SCHEDULE.TimeBlock_1,
                mRECORD_SCHEDULE.TimeBlock_2,mRECORD_SCHEDULE.TimeBlock_3,
                mRECORD_SCHEDULE.TimeBlock_4,mRECORD_SCHEDULE.TimeBlock_5,mRECORD_SCHEDULE.TimeBlock_6);
    }

    /**
     * Twenty-six values in groups: ID at %1$s, Scene at %2$s to %8$s, Basic at %9$s to %13$s,
     * Color at %14$s to %19$s, Exposure at %20$s to %23$s and WhiteBlance at %24$s to %26$s.
     * Adding an element inside one group means renumbering every later placeholder and keeping the
     * argument list in step.
     */
    public static String getImagePutString(IMAGE mIMAGE){
        String str ="<Image Version=\"1.0\">\n" +
                "<ID>%1$s</ID>\n" +
                "<Scene Version=\"1.0\">\n" +
                "    <Support>%2$s</Support>\n" +
                "    <Mode>%3$s</Mode>\n" +
                "    <LDC>%4$s</LDC>\n" +
                "    <Fog>%5$s</Fog>\n" +
                "    <FogValue>%6$s</FogValue>\n" +
                "    <Corridor>%7$s</Corridor>\n" +
                "    <Gamma>%8$s</Gamma>\n" +
                "</Scene>\n" +
                "<Basic Version=\"1.0\">\n" +
                "    <powerLineFrequencyMode>%9$s</powerLineFrequencyMode>\n" +
                "    <NoiseReduce>%10$s</NoiseReduce>\n" +
                "    <BLC>%11$s</BLC>\n" +
                "    <WDR>%12$s</WDR>\n" +
                "    <FlipMode>%13$s</FlipMode>\n" +
                "</Basic>\n" +
                "<Color Version=\"1.0\">\n" +
                "    <Mode>%14$s</Mode>\n" +
                "    <Brightness>%15$s</Brightness>\n" +
                "    <Contrast>%16$s</Contrast>\n" +
                "    <Saturation>%17$s</Saturation>\n" +
                "    <Hue>%18$s</Hue>\n" +
                "    <Sharpness>%19$s</Sharpness>\n" +
                "</Color>\n" +
                "<Exposure Version=\"1.0\">\n" +
                "    <IrisType>%20$s</IrisType>\n" +
                "    <shutter>%21$s</shutter>\n" +
                "    <Gain>%22$s</Gain>\n" +
                "    <Shuttermode>%23$s</Shuttermode>\n" +
                "</Exposure>\n" +
                "<WhiteBlance Version=\"1.0\">\n" +
                "    <Mode>%24$s</Mode>\n" +
                "    <GainRed>%25$s</GainRed>\n" +
                "    <GainBlue>%26$s</GainBlue>\n" +
                "</WhiteBlance>\n" +
                "</Image>";
        return String.format(str,
                mIMAGE.ID,mIMAGE.Scene_Support,
                mIMAGE.Scene_Mode,mIMAGE.Scene_LDC,
                mIMAGE.Scene_Fog,
                mIMAGE.Scene_FogValue,
                mIMAGE.Scene_Corridor,mIMAGE.Scene_Gamma,
                mIMAGE.Basic_powerLineFrequencyMode,
                mIMAGE.Basic_NoiseReduce,
                mIMAGE.Basic_BLC,mIMAGE.Basic_WDR,mIMAGE.Basic_FlipMode,
                mIMAGE.Color_Mode,
                mIMAGE.Color_Brightness,mIMAGE.Color_Contrast,mIMAGE.Color_Saturation,
                mIMAGE.Color_Hue,mIMAGE.Color_Sharpness,
                mIMAGE.Exposure_IrisType,mIMAGE.Exposure_shutter,mIMAGE.Exposure_Gain,
                mIMAGE.Exposure_Shuttermode,
                mIMAGE.WhiteBlance_Mode,mIMAGE.WhiteBlance_GainRed,mIMAGE.WhiteBlance_GainBlue);
    }

    /**
     * The header is formatted with Enable alone, each region is formatted and appended in list
     * order, and the closing tags are added last; an empty list yields an empty MosaicRegionList.
     * Region elements are joined with no newline between them.
     */
    public static String getMosaicString(MOSAIC mMOSAIC){
        String str="<Mosaic Version=\"1.0\">\n" +
                "<Enable>%1$s</Enable>\n" +
                "<MosaicRegionList Version=\"1.0\">\n";
        String str2="";
        // Reads list directly, so the MOSAIC passed in must carry a non-null list.
        for(int i=0;i<mMOSAIC.list.size();i++){
            MOSAIC.Mosaic_Region mMosaic_Region= mMOSAIC.list.get(i);
            String str3="<Region Version=\"1.0\">\n" +
                    "<ID>%1$s</ID>\n" +
                    "<TopLeftX>%2$s</TopLeftX>\n" +
                    "<TopLeftY>%3$s</TopLeftY>\n" +
                    "<BottomRightX>%4$s</BottomRightX>\n" +
                    "<BottomRightY>%5$s</BottomRightY>\n" +
                    "</Region>";
            String str4=String.format(str3,mMosaic_Region.ID,
                    mMosaic_Region.TopLeftX,mMosaic_Region.TopLeftY,
                    mMosaic_Region.BottomRightX,mMosaic_Region.BottomRightY);
            str2=str2+str4;
        }

        // The collected region text is concatenated after the header has been formatted, so region
        // values are passed through a format string only once, in their own String.format call.
        return String.format(str,mMOSAIC.Enable)+str2+"</MosaicRegionList>\n" +
                "</Mosaic>";
    }


    /**
     * audio_len uses %2$d, so len is written as a decimal integer; for example, 1024 becomes
     * <audio_len>1024</audio_len>. audio_type goes in as text.
     */
    public static String getRecAudioXML(String audio_type,int len){
        return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                "<AudioInfo>\n" +
                "<audio_type>%1$s</audio_type>\n" +
                "<audio_len>%2$d</audio_len>\n" +
                "</AudioInfo>",
                audio_type, len);
    }

    /**
     * Picks the sensor-out element with a null check on the bean: when getNvrSensorOut() is
     * non-null, its id goes into nvrSensorOut; otherwise the id from getIpcSensorOut() goes into
     * ipcSensorOut. Both branches put getChannle() in channel and start with an XML declaration.
     */
    public static String getlinkControlXML(DevLinkCtrlChooseInfo mDevLinkCtrlChooseInfo){
        if(mDevLinkCtrlChooseInfo.getBean().getNvrSensorOut() != null){
            return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                    "<linkControl>\n"+
                    "<channel>%1$s</channel>\n" +
                    "<nvrSensorOut>\n"+
                    "<id>%2$s</id>\n"+
                    "</nvrSensorOut>\n" +
                    "</linkControl>",
                    mDevLinkCtrlChooseInfo.getBean().getChannle(),
                    mDevLinkCtrlChooseInfo.getBean().getNvrSensorOut().getId());
        }else{
            // Reached whenever nvrSensorOut is null, so this branch relies on getIpcSensorOut()
            // being set.
            return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                    "<linkControl>\n"+
                    "<channel>%1$s</channel>\n" +
                    "<ipcSensorOut>\n"+
                    "<id>%2$s</id>\n"+
                    "</ipcSensorOut>\n" +
                    "</linkControl>",
                    mDevLinkCtrlChooseInfo.getBean().getChannle(),
                    mDevLinkCtrlChooseInfo.getBean().getIpcSensorOut().getId());
        }

    }



}
