/*
 * Maps the device locale to one of the app's Language values, keyed mainly on the country code.
 * The result is remembered in a static field that resolveLanguage overwrites and returns. Only
 * mainland China also checks the language code.
 */
package com.megvii.cubelive.util;

import android.content.Context;
import android.content.res.Configuration;

public class LanguageResolver
{
    public enum Language
    {
        ENGLISH_S, ENGLISH_K, TRADITIONAL_CHINESE, SIMPLIFIED_CHINESE,JAPAN,TURKEY,GERMAN,ITALIAN
    }

    private static final String COUNTRY_US = "US";
    private static final String COUNTRY_UK = "UK";
    private static final String COUNTRY_GB = "GB";
    private static final String COUNTRY_CN = "CN";
    private static final String COUNTRY_TW = "TW";
    private static final String COUNTRY_JP = "JP";
    private static final String COUNTRY_TR = "TR";
    private static final String COUNTRY_DE = "DE";
    private static final String COUNTRY_IT = "IT";
    /**
     * Starts as SIMPLIFIED_CHINESE until the first resolveLanguage call replaces it.
     */
    private static  Language currentLanguage= Language.SIMPLIFIED_CHINESE;


    //根据设备判断语言标签
    public  static Language resolveLanguage(Context context)
    {
        // Country and language are the two-letter codes of the current configuration's locale; an
        // empty country falls to the default branch.
        Configuration config = context.getResources().getConfiguration();
        String country = config.locale.getCountry();
        String lang = config.locale.getLanguage();
        LogUtil.logError("dev_", "country:"+country+" lang:"+lang);
        // The country alone decides most cases: a Taiwan locale gives TRADITIONAL_CHINESE whatever
        // its language, and US, UK and GB all give ENGLISH_K.
        switch(country) {
            case COUNTRY_US:
            case COUNTRY_UK:
            case COUNTRY_GB: {
                currentLanguage = Language.ENGLISH_K;
                break;
            }
            case COUNTRY_CN:{
                // Example: zh_CN gives SIMPLIFIED_CHINESE, while en_CN gives ENGLISH_K.
                if(lang.equalsIgnoreCase("zh")){
                    //国家为中国，语言为中文，为中文简体
                    currentLanguage = Language.SIMPLIFIED_CHINESE;
                }else {
                    currentLanguage = Language.ENGLISH_K;
                }break;
            }
            case COUNTRY_TW:{
                currentLanguage= Language.TRADITIONAL_CHINESE;
                break;
            }

            case COUNTRY_JP:{
                currentLanguage= Language.JAPAN;
                break;
            }
            case COUNTRY_TR:{
                currentLanguage= Language.TURKEY;
                break;
            }
            case COUNTRY_DE:{
                currentLanguage= Language.GERMAN;
                break;
            }
            case COUNTRY_IT:{
                currentLanguage= Language.ITALIAN;
                break;
            }
            // Any other country gets ENGLISH_K, including Chinese-language locales such as zh_HK.
            default: {
                currentLanguage = Language.ENGLISH_K;
                break;
            }
        }
        return currentLanguage;
    }

}
