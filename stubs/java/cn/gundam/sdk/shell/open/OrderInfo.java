// Stand-in for the UC game SDK's payment order info (cn.gundam.sdk.shell.open.OrderInfo), handed to the pay
// events; the app reads none of its members.
package cn.gundam.sdk.shell.open;

public class OrderInfo {
}
