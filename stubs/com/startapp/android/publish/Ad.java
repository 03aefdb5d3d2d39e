// Stand-in for the StartApp ads SDK: ad services are not rebuilt here.
package com.startapp.android.publish;

public class Ad {
}
